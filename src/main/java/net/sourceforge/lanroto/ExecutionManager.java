package net.sourceforge.lanroto;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Runs a list of generated jobs one at a time, and shows their progress in
 * its own window.
 */
public class ExecutionManager extends JFrame implements ActionListener {

	/** State that ProcessManager reports when its job ended normally */
	public static final int JOB_DONE = 2;
	/** Refresh rate of the window while a job runs (in milliseconds) */
	private static final int DISPLAY_UPDATE_DELAY = 1000;

	private LanroTo parent;
	private SettingsManager settings;
	private CommandLogger logger;

	/** The JobProcess list of the current run */
	private List jobs;
	/** Index of the running job */
	private int current;
	private ProcessManager process;
	private volatile boolean running = false;
	/** True when the last run ended with every job done */
	private volatile boolean allDone = false;
	private boolean quit = false;
	private boolean shutdown = false;

	/** Time of the whole run */
	private Timer runTimer = new Timer();
	private javax.swing.Timer refresh;

	private JList jobList;
	private JLabel totalLabel;

	/** Create the (hidden) window */
	public ExecutionManager(LanroTo parentWindow, SettingsManager settingsManager) {
		super(LanroTo.resString("executionmanager.title"));
		parent = parentWindow;
		settings = settingsManager;
		if (LanroTo.windowIcon != null)
			setIconImage(LanroTo.windowIcon);

		JPanel content = new JPanel();
		content.setLayout(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		jobList = new JList();
		jobList.setVisibleRowCount(8);
		content.add(new JScrollPane(jobList), BorderLayout.CENTER);
		JPanel bottom = new JPanel();
		bottom.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 5));
		totalLabel = new JLabel();
		bottom.add(totalLabel);
		JButton stopButton = new JButton(LanroTo.resString("executionmanager.stop_button"));
		stopButton.addActionListener(this);
		bottom.add(stopButton);
		content.add(bottom, BorderLayout.SOUTH);
		setContentPane(content);

		refresh = new javax.swing.Timer(DISPLAY_UPDATE_DELAY, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshDisplay();
			}
		});
		refreshDisplay();
		pack();
		setLocationRelativeTo(parent);
	}

	/** Runs the list of JobProcess in order, one at a time */
	public void exec(List jobsList) {
		jobs = jobsList;
		// current starts before the first index because startNext increments it before reading, so
		// the first job run is index 0.
		current = -1;
		running = true;
		allDone = false;
		runTimer.reset();
		runTimer.start();
		refresh.start();
		pack();
		setVisible(true);
		// With an empty list, this first call ends the run at once as done, so a quit or shutdown
		// flag still takes effect.
		startNext();
	}

	/** Starts the job after the current one, or ends the run after the last */
	private void startNext() {
		current++;
		// This is the only place a run ends as done, and it is reached only after every job has
		// been started in order.
		if (current >= jobs.size()) {
			endRun(true);
			return;
		}
		JobProcess job = (JobProcess) jobs.get(current);
		try {
			// If the job can't be started, it is marked as error and the run ends as not done, so
			// neither quit nor shutdown follows.
			process = new ProcessManager(this, settings, job);
			refreshDisplay();
		} catch (IOException e) {
			job.setStatus(JobProcess.ERROR_STATE);
			endRun(false);
			parent.displayError(e.getLocalizedMessage());
		}
	}

	/** Called by ProcessManager's watcher thread; JOB_DONE starts the next job */
	public void setState(int state) {
		if (state == JOB_DONE) {
			// The next job is started on the event thread, where every other use of jobs, current
			// and the window happens. Other states are ignored here.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					jobDone();
				}
			});
		}
	}

	private void jobDone() {
		// a run stopped meanwhile stays stopped
		if (!running)
			return;
		// The finished job is the one at current. Its input is deleted only after it ended
		// normally, and the result of delete is not checked.
		JobProcess job = (JobProcess) jobs.get(current);
		if (job.isDeleteInput())
			new File(job.getInputFileName()).delete();
		startNext();
	}

	/** Ends the current run once, whether done, stopped or failed */
	private void endRun(boolean done) {
		// A stop, a failure and the last job's end may all reach here; the guard makes only the
		// first one count.
		if (!running)
			return;
		running = false;
		allDone = done;
		runTimer.stop();
		refresh.stop();
		refreshDisplay();
		parent.switchProcessButton();
		parent.updateWindowTitle();
		// finishRun also runs from setQuit and setShutdown, so the flag may arrive before or after
		// the run ends.
		finishRun();
	}

	/** After a run with every job done, quits or shuts down as the command line asked */
	private synchronized void finishRun() {
		// Nothing happens while a run is on, after a stopped or failed run, or when neither flag
		// is set.
		if (running || !allDone || !(quit || shutdown))
			return;
		if (shutdown) {
			try {
				Runtime.getRuntime().exec(new String[] {"shutdown.exe", "-s"});
			} catch (IOException e) {
				parent.displayError(MessageFormat.format(LanroTo.resString("executionmanager.error.shutdown"), e.getLocalizedMessage()));
			}
		}
		// The flags are cleared so a later call can't run the shutdown command again or queue a
		// second exit.
		quit = false;
		shutdown = false;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				parent.doExit();
			}
		});
	}

	/** True from exec until the run is over, stopped or failed */
	public boolean processRunning() {
		return running;
	}

	/**
	 * Asks whether to stop the running job, and stops the run on Yes.
	 * @return false if the user chose to let it run
	 */
	public boolean doStop(String message) {
		// With no run there is nothing to ask about, and callers may go on.
		if (!running)
			return true;
		int answer = JOptionPane.showConfirmDialog(this, message, LanroTo.resString("executionmanager.stop_title"), JOptionPane.YES_NO_OPTION);
		if (answer != JOptionPane.YES_OPTION)
			return false;
		// process is null until the first ProcessManager is made.
		if (process != null)
			process.killProcess();
		endRun(false);
		return true;
	}

	/** The console logger of external commands */
	public CommandLogger getCommandLogger() {
		// The logger is made on first use, so the SHOW_CONSOLE setting is read only once.
		if (logger == null)
			logger = new CommandLogger(this, settings.getBoolean(SettingsManager.SHOW_CONSOLE));
		return logger;
	}

	/** Quit the program when the run ends with every job done (command line /q) */
	public synchronized void setQuit(boolean quitWhenDone) {
		quit = quitWhenDone;
		finishRun();
	}

	/** Shut the computer down when the run ends with every job done (command line /s) */
	public synchronized void setShutdown(boolean shutdownWhenDone) {
		shutdown = shutdownWhenDone;
		finishRun();
	}

	/** Shows every job with its status and time, and the run's total time */
	private void refreshDisplay() {
		// Before the first exec there is no list, so only the total time is set.
		if (jobs != null) {
			String[] lines = new String[jobs.size()];
			for (int i = 0; i < lines.length; i++) {
				JobProcess job = (JobProcess) jobs.get(i);
				// The status picks the string key, for example "executionmanager.status_running".
				lines[i] = MessageFormat.format(LanroTo.resString("executionmanager.job_line"), job.getJobName(), LanroTo.resString("executionmanager.status_" + job.getStatus()), job.timer);
			}
			jobList.setListData(lines);
		}
		totalLabel.setText(MessageFormat.format(LanroTo.resString("executionmanager.total_time"), runTimer));
	}

	/** The stop button */
	public void actionPerformed(ActionEvent e) {
		// The stop button goes through the main window instead of calling doStop directly.
		parent.doKill();
	}
}
