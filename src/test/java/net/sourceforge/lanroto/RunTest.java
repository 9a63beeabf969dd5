/*
 * Drives whole runs of job templates through the application that Gui.start returns, each test
 * working in its own temporary directory. setUp copies an executable from the stubs directory into
 * a vd folder there and points the VD_PATH and VD_EXE settings at it. Tests start runs in one of
 * two ways: through performOptions with command-line arguments, or by clicking Run and answering
 * its question. They then check output files, the progress window's lines and the return of the
 * Run button. runButtonBack, progress and line read the GUI state that the tests wait on, and
 * tearDown calls Gui.closeAll between tests.
 */
package net.sourceforge.lanroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs through ExecutionManager, ProcessManager and the VirtualDub stand-in. */
public class RunTest {
	/**
	 * The running application; its settings object is changed directly by setUp and by several
	 * tests.
	 */
	LanroTo app;
	File work;

	@Before
	public void setUp() throws Exception {
		app = Gui.start();
		// The canonical path lets paths built by path() match the paths the program writes into
		// messages, logs and job lists.
		work = Files.createTempDirectory("lanroto-run").toFile().getCanonicalFile();
		File vd = new File(work, "vd");
		vd.mkdir();
		File exe = new File(vd, "VirtualDub.exe");
		Files.copy(new File("stubs/VirtualDub.exe").toPath(), exe.toPath());
		// Files.copy without COPY_ATTRIBUTES is not bound to keep the execute bit, so it is set
		// again before the copy is launched.
		exe.setExecutable(true);
		// VD_PATH is the folder and VD_EXE the program; jobWithoutProgramEndsTheRunWithItsError
		// shows that the job list VirtualDub.jobs is written into the VD_PATH folder.
		app.settings.setSetting(SettingsManager.VD_PATH, vd.getPath());
		app.settings.setSetting(SettingsManager.VD_EXE, exe.getPath());
	}

	@After
	public void tearDown() throws Exception {
		Gui.closeAll();
	}

	/**
	 * Absolute path of a name inside the temporary directory, for example path("out.avi") gives
	 * <work>/out.avi; the file need not exist.
	 */
	String path(String name) {
		return new File(work, name).getPath();
	}

	/**
	 * Both conditions must hold: no button may still carry the Kill label, and the main title must
	 * no longer contain the running text, so a run counts as over only when both are restored.
	 */
	boolean runButtonBack() {
		return !Gui.all(app, javax.swing.AbstractButton.class).stream().anyMatch(b -> LanroTo.resString("lanroto.kill_button_label").equals(b.getText()))
			&& !app.getTitle().contains(LanroTo.resString("lanroto.running_title"));
	}

	/** The lines of the progress window, none while it is hidden */
	List<String> progress() {
		List<String> lines = new ArrayList<String>();
		// Only a showing window titled with the progress window's string is read, so while the
		// window is hidden the list stays empty.
		for (Window w : Window.getWindows())
			if (w.isShowing() && Gui.title(w).equals(LanroTo.resString("executionmanager.title"))) {
				// The window's first JList has one entry per job in run order: line(0) is the
				// first job and line(1) the second, as killStopsTheRun relies on.
				JList list = Gui.all(w, JList.class).get(0);
				for (int i = 0; i < list.getModel().getSize(); i++)
					lines.add(String.valueOf(list.getModel().getElementAt(i)));
			}
		return lines;
	}

	/** One line of the progress window, "" while it has none */
	String line(int index) {
		List<String> lines = progress();
		// An index past the end gives "", so contains-checks made before the window fills are
		// false instead of throwing.
		return index < lines.size() ? lines.get(index) : "";
	}

	/**
	 * Status text from the strings file, for example status("done") reads
	 * executionmanager.status_done.
	 */
	String status(String key) {
		return LanroTo.resString("executionmanager.status_" + key);
	}

	@Test
	public void commandLineRunsJobsInTurnAndDeletesInput() throws Exception {
		// The first job writes mid.avi from in.avi, and the second reads mid.avi into out.avi with
		// delete-input set. After the run mid.avi should be gone, while in.avi, the first job's
		// input, stays.
		File in = Gui.write(new File(work, "in.avi"), "video");
		JobTemplate jt = new JobTemplate();
		jt.addJob(Gui.job("first", in.getPath(), path("mid.avi")));
		Job second = Gui.job("second", path("mid.avi"), path("out.avi"));
		second.setDeleteInput(true);
		jt.addJob(second);
		File template = new File(work, "two.djt");
		new TemplateIO(app).saveTemplate(jt, template);

		// The same arguments as a command line: the template path, then /r. Unlike the Run button,
		// no question is answered on this path.
		Gui.later(() -> app.performOptions(new String[] {template.getPath(), "/r"}));
		// Both files are checked at once: out.avi appears only after the second job ran, and
		// mid.avi vanishes only through its delete-input flag.
		Gui.until("the second job's output", () -> new File(path("out.avi")).exists() && !new File(path("mid.avi")).exists());
		Gui.until("the Run button", this::runButtonBack);
		// The text "video" has passed through both jobs unchanged.
		assertEquals("video", Gui.read(new File(path("out.avi"))));
		assertTrue(in.exists());
		// Each progress line, one per job, must show the done status.
		for (String line : progress())
			assertTrue(line, line.contains(status("done")));
	}

	@Test
	public void externalCommandIsLogged() throws Exception {
		// With SHOW_CONSOLE on, the run opens the CommandLogger console whose text is checked at
		// the end.
		app.settings.setBoolean(SettingsManager.SHOW_CONSOLE, true);
		StringBuilder text = new StringBuilder();
		// 300 numbered lines, so the checks cover a long stream of output and not a single line.
		for (int i = 1; i <= 300; i++)
			text.append("line ").append(i).append('\n');
		File in = Gui.write(new File(work, "in.avi"), text.toString());
		Job job = new Job();
		job.setJobName("cat");
		job.setInputFileName(in.getPath());
		// %1 is replaced by the job's input file, as the logged header "*** cat <input> ***" below
		// shows.
		job.setRunCommand("cat %1");
		JobTemplate jt = new JobTemplate();
		jt.addJob(job);
		Gui.later(() -> app.openTemplate(jt));
		Gui.click(Gui.button(app, LanroTo.resString("lanroto.run_button_label")));
		// OK answers the question Run asks before starting.
		Gui.answer(JOptionPane.OK_OPTION);

		// every line is logged by the time the job is done
		Gui.until("the Run button", this::runButtonBack);
		// The log file named by CommandLogger.LogFileName lies inside the code-source location of
		// LanroTo.
		File log = new File(new File(LanroTo.class.getProtectionDomain().getCodeSource().getLocation().toURI()), CommandLogger.LogFileName);
		// The header and the whole output must appear together, so no line of cat's output may be
		// lost or split off.
		assertTrue(Gui.read(log).contains("*** cat " + in.getPath() + " ***\n" + text));
		JFrame console = Gui.window(JFrame.class, LanroTo.resString("CommandLogger.FrameTitle"));
		// The console's text area must end with the same full output.
		Gui.until("the console text", () -> Gui.all(console, JTextArea.class).get(0).getText().endsWith(text.toString()));
	}

	@Test
	public void jobWithoutProgramEndsTheRunWithItsError() throws Exception {
		// An empty VD_EXE leaves the VirtualDub job with no program to start.
		app.settings.setSetting(SettingsManager.VD_EXE, "");
		JobTemplate jt = new JobTemplate();
		jt.addJob(Gui.job("first", Gui.write(new File(work, "in.avi"), "v").getPath(), path("out.avi")));
		Gui.later(() -> app.openTemplate(jt));
		// a closed question runs nothing: Run asks again
		Gui.click(Gui.button(app, LanroTo.resString("lanroto.run_button_label")));
		Gui.answer(JOptionPane.CLOSED_OPTION);
		Gui.click(Gui.button(app, LanroTo.resString("lanroto.run_button_label")));
		assertEquals(LanroTo.resString("lanroto.run_mesage"), Gui.answer(JOptionPane.OK_OPTION));
		// The error dialog shows the bad_exec message formatted with the VirtualDub program name
		// from the strings file.
		assertEquals(MessageFormat.format(LanroTo.resString("processmanager.error.bad_exec"), LanroTo.resString("processmanager.virtualdub_name")), Gui.ok());
		Gui.until("the Run button", this::runButtonBack);
		// The failed job's progress line shows the error status.
		assertTrue(line(0).contains(status("error")));

		// a job list that a full disk cuts short ends the run with its error too
		app.settings.setSetting(SettingsManager.VD_EXE, path("vd/VirtualDub.exe"));
		// Writes to /dev/full fail with no space left on the device. Linking VirtualDub.jobs there
		// makes the job-list write fail, and the error names that path together with the
		// write_failed text.
		Files.createSymbolicLink(new File(work, "vd/VirtualDub.jobs").toPath(), java.nio.file.Paths.get("/dev/full"));
		Gui.click(Gui.button(app, LanroTo.resString("lanroto.run_button_label")));
		Gui.answer(JOptionPane.OK_OPTION);
		assertEquals(MessageFormat.format(LanroTo.resString("processmanager.error.write_problem"), path("vd/VirtualDub.jobs"), LanroTo.resString("lanroto.error.write_failed")), Gui.ok());
		Gui.until("the Run button", this::runButtonBack);
	}

	@Test
	public void killStopsTheRun() throws Exception {
		Job sleep = new Job();
		sleep.setJobName("sleep");
		// sleep 60 keeps the first job running through the menu and kill steps below.
		sleep.setRunCommand("sleep 60");
		Job next = new Job();
		next.setJobName("next");
		// next.txt is created only if the second job runs, which the kill must prevent.
		next.setRunCommand("touch " + path("next.txt"));
		JobTemplate jt = new JobTemplate();
		jt.addJob(sleep);
		jt.addJob(next);
		Gui.later(() -> app.openTemplate(jt));
		Gui.click(Gui.button(app, LanroTo.resString("lanroto.run_button_label")));
		Gui.answer(JOptionPane.OK_OPTION);
		Gui.until("the first job to run", () -> line(0).contains(status("running")));
		// Exit during a run asks the kill prompt; answering No keeps both the window and the
		// running job.
		Gui.menu(app, LanroTo.resString("lanroto.file_menu_label"), LanroTo.resString("lanroto.menu_exit_label"));
		assertEquals(LanroTo.resString("lanroto.exit_kill_prompt"), Gui.answer(JOptionPane.NO_OPTION));
		assertTrue(app.isShowing() && line(0).contains(status("running")));
		// a meta template run asks to stop this one first
		MetaTemplate mt = new MetaTemplate();
		mt.addTemplate(jt);
		File meta = new File(work, "m.dmt");
		new TemplateIO(app).saveMetaTemplate(mt, meta);
		Gui.menu(app, LanroTo.resString("lanroto.meta_menu_label"), LanroTo.resString("lanroto.menu_run_meta"));
		Gui.choose(meta);
		assertEquals(LanroTo.resString("lanroto.kill_prompt"), Gui.answer(JOptionPane.NO_OPTION));
		assertTrue(line(0).contains(status("running")));

		// Kill asks for confirmation, and Yes ends the run.
		Gui.click(Gui.button(app, LanroTo.resString("lanroto.kill_button_label")));
		assertEquals(LanroTo.resString("lanroto.kill_confirm"), Gui.answer(JOptionPane.YES_OPTION));
		Gui.until("the Run button", this::runButtonBack);
		// After the kill the first job shows paused and the second still shows waiting, and
		// next.txt was never created.
		Gui.until("the progress window", () -> line(0).contains(status("paused")));
		assertTrue(line(1).contains(status("waiting")));
		assertTrue(!new File(path("next.txt")).exists());
	}

	@Test
	public void metaTemplateRunsAllItsTemplates() throws Exception {
		MetaTemplate mt = new MetaTemplate();
		for (String name : new String[] {"a", "b"}) {
			JobTemplate jt = new JobTemplate();
			// Each template has one job from <name>.avi to <name>-out.avi, so the two outputs show
			// that both templates ran.
			jt.addJob(Gui.job(name, Gui.write(new File(work, name + ".avi"), name).getPath(), path(name + "-out.avi")));
			mt.addTemplate(jt);
		}
		File meta = new File(work, "both.dmt");
		new TemplateIO(app).saveMetaTemplate(mt, meta);
		Gui.menu(app, LanroTo.resString("lanroto.meta_menu_label"), LanroTo.resString("lanroto.menu_run_meta"));
		Gui.choose(meta);
		// OK answers the question asked before the meta run.
		Gui.answer(JOptionPane.OK_OPTION);
		Gui.until("both outputs", () -> new File(path("a-out.avi")).exists() && new File(path("b-out.avi")).exists());
		Gui.until("the Run button", this::runButtonBack);

		// a-out.avi is removed so that its return proves the command-line run of the same .dmt
		// file with /r ran the templates again.
		new File(path("a-out.avi")).delete();
		Gui.later(() -> app.performOptions(new String[] {meta.getPath(), "/r"}));
		Gui.until("the output again", () -> new File(path("a-out.avi")).exists());
		Gui.until("the Run button", this::runButtonBack);
	}

	@Test
	public void commandLineRunShutsDownAndExitsWhenDone() throws Exception {
		JobTemplate jt = new JobTemplate();
		jt.addJob(Gui.job("only", Gui.write(new File(work, "in.avi"), "v").getPath(), path("out.avi")));
		// The template and the settings are written to disk, because the JVM started below is a
		// separate process that sees only what is on disk.
		new TemplateIO(app).saveTemplate(jt, new File(work, "t.djt"));
		app.settings.save();
		File bin = new File(work, "bin");
		bin.mkdir();
		// The copied shutdown.exe sits in a bin folder that is put first on PATH below, so that
		// this file is the shutdown command the program finds.
		Files.copy(new File("stubs/shutdown.exe").toPath(), new File(bin, "shutdown.exe").toPath());
		String home = System.getProperty("user.home");
		// A separate JVM on the same class path, since a run with /s is expected to end the whole
		// process, which here would be this test's own JVM.
		ProcessBuilder command = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
			"-cp", System.getProperty("java.class.path"), "net.sourceforge.lanroto.LanroTo", path("t.djt"), "/r", "/s");
		command.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
		// HOME and user.home both name this user's home, where shutdown.log is read below.
		command.environment().put("HOME", home);
		Process lanroto = command.inheritIO().start();
		// waitFor with a timeout returns false if the process is still running after Gui.TIMEOUT
		// milliseconds.
		assertTrue("LanroTo exits by itself", lanroto.waitFor(Gui.TIMEOUT, TimeUnit.MILLISECONDS));
		assertEquals(0, lanroto.exitValue());
		assertTrue(new File(path("out.avi")).exists());
		File log = new File(home, "shutdown.log");
		Gui.until("the shutdown stand-in's line", () -> log.length() > 0);
		// The log must hold exactly -s and a newline, the argument the program passed on for /s.
		assertEquals("-s\n", Gui.read(log));
	}
}
