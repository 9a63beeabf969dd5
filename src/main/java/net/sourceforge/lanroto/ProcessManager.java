package net.sourceforge.lanroto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;

/**
 * Starts one job and watches it on its own thread until the process exits; job status changes are
 * made while holding the job's monitor so the watcher, killProcess and processRunning agree.
 */
public class ProcessManager implements Runnable {
	
	// just constant strings.
	public static final String	RUN_PARAM		= "/r";
	public static final String	EXIT_PARAM		= "/x";
	public static final String	RUN_JOBS_FILE_VD	= "VirtualDub.jobs";
	public static final String	RUN_JOBS_FILE_VDMOD	= "VirtualDubMod.jobs";
	public static final String	RUN_SCRIPT_FILE	= "lanroto.avs";

	private Thread			watchThread;	// watches process to see if it exits.
	private Process			process;	// the running process.
	private ExecutionManager	parent;
	private SettingsManager	settings;
	private JobProcess			job;		// the job we will influence.
	
	private String			path;
	private String			exec;
	private String			scriptFileName;
	private String			jobsFileName;

	/**
	 * Starting happens inside the constructor, so a thrown IOException means no process was
	 * started and no watch thread exists.
	 */
	public ProcessManager(ExecutionManager parentManager, SettingsManager settingsManager, JobProcess jobProcess) throws IOException {
		parent	= parentManager;
		settings	= settingsManager;
		job		= jobProcess;
		
		if (jobProcess.isRunCommand()) {
			runExternal();
		} else {
			checkExec();
			if (jobProcess.isAviSynth()) {
				saveAviSynthScript();
			}
			// The script must be written before the jobs file is saved and the executable
			// launched, since the job run may read it.
			saveJobsFile();
			runJobsFile();
		}
		watchProcess();
	}
	
	private void checkExec() throws IOException {
		String name = "";
		String fileSep = System.getProperty("file.separator");
		try {
			// Runner codes 0, 1 and 2 select the VD, ND and VDMOD settings; any other
			// value fails with a message naming all three programs.
			if (job.getRunWith() == 2) { // VirtualDubMod
				path 		= settings.getSetting(SettingsManager.VDMOD_PATH);
				exec 		= settings.getSetting(SettingsManager.VDMOD_EXE);
				name		= LanroTo.resString("processmanager.virtualdubmod_name");
				jobsFileName= path + fileSep + RUN_JOBS_FILE_VDMOD;
			} else if (job.getRunWith() == 1) { // NanDub
				path 		= settings.getSetting(SettingsManager.ND_PATH);
				exec 		= settings.getSetting(SettingsManager.ND_EXE);
				name		= LanroTo.resString("processmanager.nandub_name");
				jobsFileName= path + fileSep + RUN_JOBS_FILE_VD;
			} else if (job.getRunWith() == 0) { // VirtualDub
				path 		= settings.getSetting(SettingsManager.VD_PATH);
				exec 		= settings.getSetting(SettingsManager.VD_EXE);
				name		= LanroTo.resString("processmanager.virtualdub_name");
				jobsFileName= path + fileSep + RUN_JOBS_FILE_VD;
			} else {
				name =	LanroTo.resString("processmanager.virtualdub_name") + "/" +
					LanroTo.resString("processmanager.virtualdubmod_name") + "/" +
					LanroTo.resString("processmanager.nandub_name");
				throw new FileNotFoundException();
			}
			// Every failure below is turned into one IOException naming the program, so callers
			// see a single message shape.
			if (path.equals("") || exec.equals("")) {
				throw new FileNotFoundException();
			}
			File pathTest = new File(path);
			if (!pathTest.exists() || !pathTest.isDirectory()) {
				throw new FileNotFoundException();
			}
			File execTest = new File(exec);
			if (!execTest.exists()) {
				throw new FileNotFoundException();
			}
		} catch (FileNotFoundException e) {
			throw new IOException(MessageFormat.format(LanroTo.resString("processmanager.error.bad_exec"), name));
		}
	}
	
	private void saveAviSynthScript() throws IOException {
		scriptFileName = System.getProperty("user.home") + System.getProperty("file.separator") + RUN_SCRIPT_FILE;
		try {
			PrintWriter out = new PrintWriter(new FileOutputStream(scriptFileName));
			out.print(job.getAviSynthScript());
			out.close();
			// PrintWriter keeps write errors, such as a full disk, to itself until asked.
			if (out.checkError())
				throw new IOException(LanroTo.resString("lanroto.error.write_failed"));
		} catch (IOException e) {
			throw new IOException(MessageFormat.format(LanroTo.resString("processmanager.error.script_write_problem"), scriptFileName, e.getLocalizedMessage()));
		}
	}
	
	private void saveJobsFile() throws IOException {
		try {
			File jobsFile = new File(jobsFileName);
			JobsGenerator.saveStep(job, jobsFile);
		} catch (IOException e) {
			throw new IOException(MessageFormat.format(LanroTo.resString("processmanager.error.write_problem"), jobsFileName, e.getLocalizedMessage()));
		}
	}
	
	private void runJobsFile() throws IOException {
		File path = new File(this.path);
		String[] command = {exec, RUN_PARAM, EXIT_PARAM};
		// The working directory is the program folder, the same folder the jobs file was written
		// to.
		process = Runtime.getRuntime().exec(command, null, path);
		synchronized(job) {
			job.setStatus(JobProcess.RUN_STATE);
			job.timer.start();
		}
	}
	
	private void runExternal() throws IOException {
		try {
			process = Runtime.getRuntime().exec(job.getRunCommand());
			// Runs before the status is set, so a logger failure is reported as a command failure
			// and the job never enters the running state.
			parent.getCommandLogger().logCommand(job, process);
		} catch (IOException e) {
			throw new IOException(MessageFormat.format(LanroTo.resString("processmanager.error.run_command"), job.getRunCommand()));
		}
		synchronized(job) {
			job.setStatus(JobProcess.RUN_STATE);
			job.timer.start();
		}
	}
	
	private void watchProcess() {
		if (process != null) {
			watchThread = new Thread(this, LanroTo.resString("processmanager.thread_name"));
			watchThread.start();
		}
	}
	
	/**
	 * Watch to see if the process is running and update the job and the
	 * ExecutionManager appropriately.
	 */
	public void run() {
		if (process != null) {
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				// An interrupted wait leaves the status not running, so the completion branch
				// below is skipped.
				job.setStatus(JobProcess.ERROR_STATE);
			}
			// Waits for the command's output to be logged, outside the lock that killProcess takes.
			parent.getCommandLogger().stopLogging();
			synchronized(job) {
				job.timer.stop();
				writeBlankJob();
				if (job.isAviSynth()) {
					removeScript();
				}
				// killProcess sets the paused state before destroying the process, so a killed job
				// is not marked done and the parent state is left alone.
				if (job.getStatus().equals(JobProcess.RUN_STATE)) { // if it is not paused
					job.setStatus(JobProcess.DONE_STATE);
					parent.setState(ExecutionManager.JOB_DONE);
				}
				// Cleared so killProcess does nothing after the process has ended.
				process = null;
			}
		}
	}
	
	/**
	 * Writes a blank jobs file over the current one. So it is ready for the next run.
	 */
	private void writeBlankJob() {
		// Stays null for external commands, which never write a jobs file.
		if (jobsFileName != null) {
			try {
				File jobsFile = new File(jobsFileName);
				JobsGenerator.saveEmpty(jobsFile);
			} catch (IOException e) {}
		}
	}
	
	private void removeScript() {
		if (scriptFileName != null) {
			File scriptFile = new File(scriptFileName);
			if (scriptFile.exists()) {
				scriptFile.delete();
			}
		}
	}
	
	/**
	 * Determine if this process is still running or not.
	 * @return true if it is running.
	 */
	public boolean processRunning() {
		synchronized(job) {
			return job.getStatus().equals(JobProcess.RUN_STATE);
		}
	}
	
	/**
	 * Kill the job dead.
	 */
	public void killProcess() {
		// The watcher clears process under the same lock, so it is checked inside it.
		synchronized(job) {
			if (process != null) {
				// Status is set before destroy so the watcher, waking from waitFor, sees the
				// paused state.
				job.setStatus(JobProcess.PAUSED_STATE);
				process.destroy();
			}
		}
	}
}
