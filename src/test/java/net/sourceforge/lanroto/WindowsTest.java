/*
 * Drives the main window and its dialogs through the Gui helpers as a user would. Buttons and
 * menus are found by their labels from the strings file, text is typed into labelled fields,
 * option panes are answered and files chosen. Each test starts the application with Gui.start and
 * gets a fresh canonical temporary directory holding in.avi and a one-line c.vcf. Helpers such as
 * addJob, fillJob and jobDialog chain the job dialog's steps, while jobNames reads the template
 * model, so tests can compare it with what the list shows. Several tests point a save target at
 * /dev/full to check how failed writes are reported.
 */
package net.sourceforge.lanroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main window and its dialogs, driven as a user drives them. */
public class WindowsTest {
	LanroTo app;
	File work;
	/**
	 * A small input file written in setUp and typed into the job dialog by fillJob.
	 */
	File in;
	File vcf;

	@Before
	public void setUp() throws Exception {
		app = Gui.start();
		work = Files.createTempDirectory("lanroto-win").toFile().getCanonicalFile();
		in = Gui.write(new File(work, "in.avi"), "video");
		// A one-line script that becomes the job's settings text, which
		// jobListAddConfigureMoveRemove compares with getJobSettings.
		vcf = Gui.write(new File(work, "c.vcf"), "VirtualDub.audio.SetMode(0);\n");
	}

	@After
	public void tearDown() throws Exception {
		Gui.closeAll();
	}

	static String res(String key) {
		return LanroTo.resString(key);
	}

	String path(String name) {
		return new File(work, name).getPath();
	}

	/**
	 * The main window's first JList is the job list.
	 */
	JList jobList() {
		return Gui.all(app, JList.class).get(0);
	}

	/**
	 * Names come from the template model and not from the list's display, so tests can check that
	 * both agree.
	 */
	List<String> jobNames() {
		List<String> names = new ArrayList<String>();
		for (Object job : app.getCurrentTemplate().getJobList())
			names.add(((Job) job).getJobName());
		return names;
	}

	void clickMain(String key) {
		Gui.click(Gui.button(app, res(key)));
	}

	void select(JList list, int index) throws Exception {
		// invokeAndWait sets the selection on the event thread and returns only once it is set, so
		// a button clicked next sees it.
		javax.swing.SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(index));
	}

	JDialog jobDialog(String titleKey) {
		JDialog dialog = Gui.window(JDialog.class, res(titleKey));
		// Each job dialog is checked by Gui.assertLabelled before it is used.
		Gui.assertLabelled(dialog);
		return dialog;
	}

	/** Fills the standard tab of the job dialog for VirtualDub. */
	void fillJob(JDialog dialog, String name, String config) {
		// Fields are found by their label text, and the output goes to <work>/<name>.avi.
		Gui.type(Gui.field(dialog, res("jobeditdialog.job_name")), name);
		Gui.type(Gui.field(dialog, res("jobeditdialog.input_file")), in.getPath());
		Gui.type(Gui.field(dialog, res("jobeditdialog.output_file")), path(name + ".avi"));
		Gui.type(Gui.field(dialog, res("jobeditdialog.config_file")), config);
		Gui.later(() -> Gui.button(dialog, res("jobeditdialog.virtualdub")).setSelected(true));
	}

	/**
	 * Adds one job through the Add button with c.vcf as its config. It returns only after the
	 * dialog has closed, so a following addJob finds a new dialog.
	 */
	void addJob(String name) {
		clickMain("lanroto.add_button_label");
		JDialog dialog = jobDialog("lanroto.add_job_title");
		fillJob(dialog, name, vcf.getPath());
		Gui.click(Gui.button(dialog, res("jobeditdialog.ok_button")));
		Gui.until("the job dialog to close", () -> !dialog.isShowing());
	}

	@Test
	public void startShowsMenusButtonsAndStrings() throws Exception {
		List<String> menus = new ArrayList<String>();
		for (int i = 0; i < app.getJMenuBar().getMenuCount(); i++)
			menus.add(app.getJMenuBar().getMenu(i).getText());
		// The menu texts are compared literally, so this test expects the English strings file.
		assertEquals(Arrays.asList("File", "Meta Template", "Options", "Help"), menus);
		for (String key : new String[] {"add_button_label", "rm_button_label", "up_button_label", "down_button_label", "conf_button_label", "bulk_configuration", "save_button_label", "check_button_label", "run_button_label"})
			assertTrue(key, Gui.button(app, res("lanroto." + key)).isShowing());
		Gui.assertLabelled(app);

		// every key the program reads from the strings file is there
		Pattern call = Pattern.compile("resString\\(\\(?\"([^\"]+)\"");
		for (File source : new File("src/main/java/net/sourceforge/lanroto").listFiles()) {
			// Each source file of the main package is read as ISO-8859-1, so every byte decodes to
			// some character.
			Matcher m = call.matcher(new String(Files.readAllBytes(source.toPath()), "ISO-8859-1"));
			while (m.find())
				if (!m.group(1).endsWith("_"))
					assertFalse(source.getName() + " " + m.group(1), res(m.group(1)).startsWith("!"));
		}
	}

	@Test
	public void jobListAddConfigureMoveRemove() throws Exception {
		addJob("one");
		addJob("two");
		assertEquals(Arrays.asList("one", "two"), jobNames());
		Job first = app.getCurrentTemplate().getJob(0);
		// Adding with a config file stores the file's text as the job's settings, and choosing
		// VirtualDub gives run-with 0.
		assertEquals(Gui.read(vcf), first.getJobSettings());
		assertEquals(0, first.getRunWith());
		assertEquals(2, jobList().getModel().getSize());

		select(jobList(), 0);
		clickMain("lanroto.conf_button_label");
		JDialog edit = jobDialog("lanroto.edit_job_title");
		JTextComponent name = Gui.field(edit, res("jobeditdialog.job_name"));
		assertEquals("one", name.getText());
		// When editing, the config field shows the settings_loaded text instead of the file path
		// typed when the job was added.
		assertEquals(res("jobeditdialog.settings_loaded"), Gui.field(edit, res("jobeditdialog.config_file")).getText());
		Gui.type(name, "first");
		Gui.click(Gui.button(edit, res("jobeditdialog.ok_button")));
		Gui.until("the list to show the new name", () -> "first".equals(String.valueOf(jobList().getModel().getElementAt(0))));

		select(jobList(), 0);
		clickMain("lanroto.down_button_label");
		// Down moves the job and the selection together, here from index 0 to 1.
		Gui.until("the job to move down", () -> jobNames().equals(Arrays.asList("two", "first")) && jobList().getSelectedIndex() == 1);
		clickMain("lanroto.up_button_label");
		Gui.until("the job to move up", () -> jobNames().equals(Arrays.asList("first", "two")) && jobList().getSelectedIndex() == 0);
		// Remove takes the selected job, "first" at index 0, which leaves only "two".
		clickMain("lanroto.rm_button_label");
		Gui.until("the job to go", () -> jobNames().equals(Arrays.asList("two")) && jobList().getModel().getSize() == 1);
	}

	@Test
	public void jobDialogChecksShowTheirErrors() throws Exception {
		clickMain("lanroto.add_button_label");
		JDialog dialog = jobDialog("lanroto.add_job_title");
		AbstractButton ok = Gui.button(dialog, res("jobeditdialog.ok_button"));
		// The checks run in order and stop at the first failure: first the empty name, then no
		// program chosen.
		Gui.click(ok);
		assertEquals(res("jobeditdialog.error.no_name"), Gui.ok());
		Gui.type(Gui.field(dialog, res("jobeditdialog.job_name")), "clip");
		Gui.click(ok);
		assertEquals(res("jobeditdialog.error.no_program"), Gui.ok());

		fillJob(dialog, "clip", vcf.getPath());
		JTextComponent input = Gui.field(dialog, res("jobeditdialog.input_file"));
		JTextComponent config = Gui.field(dialog, res("jobeditdialog.config_file"));
		// An input ending in .mkv is refused for a VirtualDub job, while in.avi passed.
		Gui.type(input, path("clip.mkv"));
		Gui.click(ok);
		assertEquals(res("jobeditdialog.error.bad_input_VD"), Gui.ok());

		// A config file whose text is not a VirtualDub script is refused, with its path in the
		// message.
		File bad = Gui.write(new File(work, "bad.vcf"), "not a config");
		Gui.type(input, in.getPath());
		Gui.type(config, bad.getPath());
		Gui.click(ok);
		assertEquals(MessageFormat.format(res("jobeditdialog.error.invalid_config_file"), bad.getPath()), Gui.ok());

		Gui.type(config, vcf.getPath());
		// Save WAV on this job gives no_save_wav and keeps the dialog open; the box is cleared
		// again before going on.
		Gui.later(() -> Gui.button(dialog, res("jobeditdialog.save_wav")).setSelected(true));
		Gui.click(ok);
		assertEquals(res("jobeditdialog.error.no_save_wav"), Gui.ok());
		assertTrue(dialog.isShowing());
		Gui.later(() -> Gui.button(dialog, res("jobeditdialog.save_wav")).setSelected(false));

		// an AviSynth script loaded from a file, and an external command instead of VirtualDub
		JTabbedPane tabs = Gui.all(dialog, JTabbedPane.class).get(0);
		File avs = Gui.write(new File(work, "s.avs"), "AviSource(\"%1\")\n");
		Gui.click(Gui.button(dialog, res("jobeditdialog.avisynth_load")));
		Gui.choose(avs);
		JTextArea script = Gui.all((Container) tabs.getComponentAt(2), JTextArea.class).get(0);
		Gui.until("the loaded script", () -> script.getText().equals("AviSource(\"%1\")\n"));
		// The external_label1 box switches the job to the command typed in tab 3.
		Gui.click(Gui.button(dialog, res("jobeditdialog.external_label1")));
		Gui.type(Gui.all((Container) tabs.getComponentAt(3), JTextField.class).get(0), "cp %1 %2");
		Gui.click(ok);
		Gui.until("the job dialog to close", () -> !dialog.isShowing());
		Job job = app.getCurrentTemplate().getJob(0);
		assertEquals("cp %1 %2", job.getRunCommand());
		// The input file stays as typed on the standard tab.
		assertEquals(in.getPath(), job.getInputFileName());

		// with the box unticked, it is a VirtualDub job again
		select(jobList(), 0);
		clickMain("lanroto.conf_button_label");
		JDialog edit = jobDialog("lanroto.edit_job_title");
		// Clicking the box again unticks it. The config must be typed again before VirtualDub is
		// chosen, and saving then clears the run command to "".
		Gui.click(Gui.button(edit, res("jobeditdialog.external_label1")));
		Gui.type(Gui.field(edit, res("jobeditdialog.config_file")), vcf.getPath());
		Gui.later(() -> Gui.button(edit, res("jobeditdialog.virtualdub")).setSelected(true));
		Gui.click(Gui.button(edit, res("jobeditdialog.ok_button")));
		Gui.until("the job dialog to close", () -> !edit.isShowing());
		assertEquals("", app.getCurrentTemplate().getJob(0).getRunCommand());
	}

	@Test
	public void templateSaveOpenAppendAndPrompt() throws Exception {
		JobTemplate jt = new JobTemplate();
		jt.addJob(Gui.job("a", in.getPath(), path("a.avi")));
		jt.addJob(Gui.job("b", path("a.avi"), path("b.avi")));
		// Bulk type 3 with numbers 2 to 4 must survive a save and reopen, checked as "3 2 4"
		// below.
		jt.setBulkType(3);
		jt.setBulkNumStart(2);
		jt.setBulkNumEnd(4);
		Gui.later(() -> app.openTemplate(jt));
		Gui.menu(app, res("lanroto.file_menu_label"), res("lanroto.menu_saveas_label"));
		// Choosing "week" with no extension saves week.djt, as the title shows.
		Gui.choose(new File(work, "week"));
		Gui.until("the title to show the file", () -> app.getTitle().contains("week.djt"));

		Gui.menu(app, res("lanroto.file_menu_label"), res("lanroto.menu_new_label"));
		// New asks nothing here because the template was just saved.
		Gui.until("an empty template", () -> app.getCurrentTemplate().numJobs() == 0 && app.getTitle().contains(res("lanroto.untitled_file_title")));
		Gui.menu(app, res("lanroto.file_menu_label"), res("lanroto.menu_open_label"));
		Gui.choose(new File(work, "week.djt"));
		Gui.until("the opened template", () -> jobNames().equals(Arrays.asList("a", "b")));
		JobTemplate back = app.getCurrentTemplate();
		assertEquals("3 2 4", back.getBulkType() + " " + back.getBulkNumStart() + " " + back.getBulkNumEnd());
		assertEquals(path("a.avi"), back.getJob(1).getInputFileName());

		JobTemplate other = new JobTemplate();
		other.addJob(Gui.job("c", in.getPath(), path("c.avi")));
		new TemplateIO(app).saveTemplate(other, new File(work, "other.djt"));
		// Append adds the other template's job after the current ones, giving a, b, c.
		Gui.menu(app, res("lanroto.file_menu_label"), res("lanroto.menu_append_label"));
		Gui.choose(new File(work, "other.djt"));
		Gui.until("the appended job", () -> jobNames().equals(Arrays.asList("a", "b", "c")));

		// a full disk: the error is shown and the template is still changed
		Files.createSymbolicLink(new File(work, "full.djt").toPath(), Paths.get("/dev/full"));
		Gui.menu(app, res("lanroto.file_menu_label"), res("lanroto.menu_saveas_label"));
		Gui.choose(new File(work, "full.djt"));
		// The message names /dev/full and not full.djt, so the chosen file is reported after its
		// link is resolved.
		assertEquals(MessageFormat.format(res("templateio.error.template_write"), "/dev/full", res("lanroto.error.write_failed")), Gui.ok());
		// a closed prompt keeps it too: New asks again
		Gui.menu(app, res("lanroto.file_menu_label"), res("lanroto.menu_new_label"));
		Gui.answer(JOptionPane.CLOSED_OPTION);
		Gui.menu(app, res("lanroto.file_menu_label"), res("lanroto.menu_new_label"));
		// Cancel at the save prompt leaves all three jobs in place.
		assertEquals(MessageFormat.format(res("lanroto.save_prompt"), res("lanroto.new_template_save")), Gui.answer(JOptionPane.CANCEL_OPTION));
		assertEquals(3, app.getCurrentTemplate().numJobs());
	}

	@Test
	public void bulkNumberRangeAndSelection() throws Exception {
		clickMain("lanroto.bulk_configuration");
		JDialog bulk = Gui.window(JDialog.class, res("bulksettingsdialog.title"));
		Gui.assertLabelled(bulk);
		// In number mode the dialog's first two text fields are the start and end of the range.
		Gui.click(Gui.button(bulk, res("bulksettingsdialog.number_button")));
		List<JTextField> range = Gui.all(bulk, JTextField.class);
		AbstractButton ok = Gui.button(bulk, res("bulksettingsdialog.ok_button"));
		// A start that is not a number gives invalid_number, 5 to 3 gives less_number, and 1 to 3
		// with zero padding passes.
		Gui.type(range.get(0), "x");
		Gui.type(range.get(1), "3");
		Gui.click(ok);
		assertEquals(res("bulksettingsdialog.error.invalid_number"), Gui.ok());
		Gui.type(range.get(0), "5");
		Gui.click(ok);
		assertEquals(res("bulksettingsdialog.error.less_number"), Gui.ok());
		Gui.type(range.get(0), "1");
		Gui.later(() -> Gui.button(bulk, res("bulksettingsdialog.number_zeropad")).setSelected(true));
		Gui.click(ok);
		Gui.until("the bulk dialog to close", () -> !bulk.isShowing());
		// a bulk-only change asks before New; Yes, then a cancelled Save As, keeps it
		Gui.menu(app, res("lanroto.file_menu_label"), res("lanroto.menu_new_label"));
		// Yes to the save prompt opens a save chooser, and cancelling that chooser abandons New.
		Gui.answer(JOptionPane.YES_OPTION);
		JFileChooser save = Gui.find(JFileChooser.class, c -> true);
		Gui.later(save::cancelSelection);
		Gui.until("the chooser to close", () -> !save.isShowing());
		JobTemplate jt = app.getCurrentTemplate();
		// Type 3 is the number range, and the dialog's values 1, 3 and zero padding are kept.
		assertEquals("3 1 3 true", jt.getBulkType() + " " + jt.getBulkNumStart() + " " + jt.getBulkNumEnd() + " " + jt.isBulkNumZeroPad());
		// The main window shows the bulk type through bulk_type_label filled with the number
		// type's name.
		String label = MessageFormat.format(res("lanroto.bulk_type_label"), res("lanroto.bulk_type_number"));
		assertTrue(Gui.all(app, JLabel.class).stream().anyMatch(l -> label.equals(l.getText())));

		clickMain("lanroto.bulk_configuration");
		JDialog again = Gui.window(JDialog.class, res("bulksettingsdialog.title"));
		Gui.click(Gui.button(again, res("bulksettingsdialog.selection_button")));
		Gui.click(Gui.button(again, res("bulksettingsdialog.selection_add")));
		File b = Gui.write(new File(work, "b.avi"), "v");
		// Both files are chosen in one go.
		Gui.choose(in, b);
		JList chosen = Gui.all(again, JList.class).get(0);
		Gui.until("the chosen files", () -> chosen.getModel().getSize() == 2);
		// both moved up against the top: the block keeps its order
		javax.swing.SwingUtilities.invokeAndWait(() -> chosen.setSelectedIndices(new int[] {0, 1}));
		Gui.click(Gui.button(again, res("bulksettingsdialog.selection_up")));
		Gui.click(Gui.button(again, res("bulksettingsdialog.ok_button")));
		// The selection type is stored as 1.
		Gui.until("the selection type", () -> app.getCurrentTemplate().getBulkType() == 1);
		assertEquals(Arrays.asList(in.getPath(), b.getPath()), app.getCurrentTemplate().getBulkSelectionFiles());

		// a file removed, a number error, then Cancel: the template is as it was
		clickMain("lanroto.bulk_configuration");
		JDialog third = Gui.window(JDialog.class, res("bulksettingsdialog.title"));
		JList files = Gui.all(third, JList.class).get(0);
		select(files, 0);
		Gui.click(Gui.button(third, res("bulksettingsdialog.selection_rm")));
		Gui.until("the removed file", () -> files.getModel().getSize() == 1);
		Gui.click(Gui.button(third, res("bulksettingsdialog.number_button")));
		Gui.click(Gui.button(third, res("bulksettingsdialog.ok_button")));
		assertEquals(res("bulksettingsdialog.error.invalid_number"), Gui.ok());
		Gui.click(Gui.button(third, res("bulksettingsdialog.cancel_button")));
		Gui.until("the bulk dialog to close", () -> !third.isShowing());
		assertEquals(Arrays.asList(in.getPath(), b.getPath()), app.getCurrentTemplate().getBulkSelectionFiles());
		// With no jobs in the template, the two bulk files still give an empty generated list.
		assertEquals(0, new JobsGenerator(app).generateJobList(app.getCurrentTemplate()).size());
	}

	@Test
	public void saveJobsAndCheckFiles() throws Exception {
		JobTemplate jt = new JobTemplate();
		jt.addJob(Gui.job("a", in.getPath(), path("a.avi")));
		Gui.later(() -> app.openTemplate(jt));
		clickMain("lanroto.check_button_label");
		// Check reports file_check_ok while the input exists.
		assertEquals(res("lanroto.file_check_ok"), Gui.ok());
		clickMain("lanroto.save_button_label");
		// "list" with no extension is saved as list.jobs.
		Gui.choose(new File(work, "list"));
		File jobs = new File(work, "list.jobs");
		Gui.until("the job list", () -> jobs.length() > 0);
		String text = Gui.read(jobs);
		// The file holds a $numjobs count line and a SaveAVI call with the output path.
		assertTrue(text, text.contains("// $numjobs 1\n") && text.contains("VirtualDub.SaveAVI(\"" + path("a.avi") + "\");"));
		// a full disk: the error is shown
		Files.createSymbolicLink(new File(work, "full.jobs").toPath(), Paths.get("/dev/full"));
		clickMain("lanroto.save_button_label");
		Gui.choose(new File(work, "full.jobs"));
		assertEquals(MessageFormat.format(res("jobsgenerator.error.write_problem"), path("full.jobs"), res("lanroto.error.write_failed")), Gui.ok());

		// jt is the very template that was opened, so changing its job changes what Check sees, as
		// the gone.avi message shows.
		jt.getJob(0).setInputFileName(path("gone.avi"));
		clickMain("lanroto.check_button_label");
		// The missing-input message is nested inside file_check_problem.
		assertEquals(MessageFormat.format(res("jobsgenerator.error.file_check_problem"), MessageFormat.format(res("jobsgenerator.error.no_input_found"), path("gone.avi"))), Gui.ok());
	}

	@Test
	public void metaTemplateEditorBuildsSavesAndOpens() throws Exception {
		for (String name : new String[] {"a", "b"}) {
			JobTemplate jt = new JobTemplate();
			jt.addJob(Gui.job("job " + name, in.getPath(), path(name + ".avi")));
			// Two one-job templates, a.djt and b.djt, for the editor to add.
			new TemplateIO(app).saveTemplate(jt, new File(work, name + ".djt"));
		}
		Gui.menu(app, res("lanroto.meta_menu_label"), res("lanroto.menu_meta_editor"));
		JFrame editor = Gui.window(JFrame.class, res("metatemplateeditor.window-title"));
		Gui.assertLabelled(editor);
		JList list = Gui.all(editor, JList.class).get(0);
		for (String name : new String[] {"a", "b"}) {
			Gui.click(Gui.button(editor, res("metatemplateeditor.add_file")));
			Gui.choose(new File(work, name + ".djt"));
		}
		Gui.until("two templates", () -> list.getModel().getSize() == 2);
		// Yes, then a cancelled Save As, keeps the list, still to be saved
		Gui.menu(editor, res("metatemplateeditor.file_menu"), res("metatemplateeditor.new_menu_item"));
		Gui.answer(JOptionPane.YES_OPTION);
		JFileChooser save = Gui.find(JFileChooser.class, c -> true);
		Gui.later(save::cancelSelection);
		Gui.menu(editor, res("metatemplateeditor.file_menu"), res("metatemplateeditor.new_menu_item"));
		// The second New asks again, which shows the list is still unsaved; Cancel keeps it.
		Gui.answer(JOptionPane.CANCEL_OPTION);
		Gui.until("the kept list", () -> list.getModel().getSize() == 2);

		select(list, 0);
		Gui.click(Gui.button(editor, res("metatemplateeditor.rename_template")));
		// The rename dialog is the option pane whose value is not yet set. Setting the input and
		// then the value answers it.
		JOptionPane rename = Gui.find(JOptionPane.class, p -> p.getValue() == JOptionPane.UNINITIALIZED_VALUE);
		Gui.later(() -> {
			rename.setInputValue("first");
			rename.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
		});
		Gui.until("the new name", () -> "first".equals(String.valueOf(list.getModel().getElementAt(0))));
		select(list, 0);
		// Moving "first" down puts b at index 0, an order the saved file keeps.
		Gui.click(Gui.button(editor, res("metatemplateeditor.move_down")));
		Gui.until("the move", () -> "first".equals(String.valueOf(list.getModel().getElementAt(1))));

		Gui.menu(editor, res("metatemplateeditor.file_menu"), res("metatemplateeditor.saveas_menu_item"));
		Gui.choose(new File(work, "both"));
		Gui.until("the saved file", () -> editor.getTitle().endsWith("both.dmt"));
		Gui.menu(editor, res("metatemplateeditor.file_menu"), res("metatemplateeditor.new_menu_item"));
		Gui.until("an empty list", () -> list.getModel().getSize() == 0);
		Gui.menu(editor, res("metatemplateeditor.file_menu"), res("metatemplateeditor.open_menu_item"));
		Gui.choose(new File(work, "both.dmt"));
		Gui.until("the opened list", () -> list.getModel().getSize() == 2 && "b".equals(String.valueOf(list.getModel().getElementAt(0))));

		Gui.click(Gui.button(editor, res("metatemplateeditor.save_jobs_button")));
		Gui.choose(new File(work, "meta.jobs"));
		File jobs = new File(work, "meta.jobs");
		Gui.until("the job list", () -> jobs.length() > 0);
		String text = Gui.read(jobs);
		// b's job comes before a's in the job list, following the order in the editor.
		assertTrue(text, text.contains("$numjobs 2") && text.indexOf("job b") < text.indexOf("job a"));
	}

	@Test
	public void settingsAreCheckedAndKept() throws Exception {
		// An empty file named VirtualDub.exe is accepted as the program's location.
		File exe = Gui.write(new File(work, "VirtualDub.exe"), "");
		Gui.menu(app, res("lanroto.options_menu_label"), res("lanroto.menu_settings_label"));
		JDialog dialog = Gui.window(JDialog.class, res("lanroto.settings_edit_title"));
		Gui.assertLabelled(dialog);
		Gui.type(Gui.field(dialog, res("settingseditdialog.vd_location")), exe.getPath());
		Gui.type(Gui.field(dialog, res("settingseditdialog.input_path")), work.getPath());
		Gui.click(Gui.button(dialog, res("settingseditdialog.ok_label")));
		Gui.until("the settings dialog to close", () -> !dialog.isShowing());
		// Choosing the executable also sets VD_PATH to its folder, and the input path is kept as
		// typed.
		assertEquals(exe.getPath(), app.settings.getSetting(SettingsManager.VD_EXE));
		assertEquals(work.getPath(), app.settings.getSetting(SettingsManager.VD_PATH));
		assertEquals(work.getPath(), app.settings.getSetting(SettingsManager.IN_PATH));

		Gui.menu(app, res("lanroto.options_menu_label"), res("lanroto.menu_settings_label"));
		JDialog again = Gui.window(JDialog.class, res("lanroto.settings_edit_title"));
		Gui.type(Gui.field(again, res("settingseditdialog.output_path")), path("missing"));
		Gui.click(Gui.button(again, res("settingseditdialog.ok_label")));
		// A missing output folder is refused with its path in the message, and the dialog stays
		// open.
		assertEquals(MessageFormat.format(res("settingseditdialog.error.no_output"), path("missing")), Gui.ok());
		assertTrue(again.isShowing());
		Gui.click(Gui.button(again, res("settingseditdialog.cancel_label")));
		Gui.until("the settings dialog to close", () -> !again.isShowing());
		// Cancel leaves the output path at its default.
		assertTrue(app.settings.isDefault(SettingsManager.OUT_PATH));

		app.settings.save();
		// A new SettingsManager reads back what save wrote.
		assertEquals(exe.getPath(), new SettingsManager(app).getSetting(SettingsManager.VD_EXE));
	}

	@Test
	public void themeIsAppliedAndStored() throws Exception {
		Gui.menu(app, res("lanroto.options_menu_label"), res("lanroto.themes_menu_label"), res("lanroto.menu_themes_Nimbus"));
		// The choice is stored as the full look-and-feel class name, and UIManager then reports
		// the Nimbus ID.
		Gui.until("the stored theme", () -> "javax.swing.plaf.nimbus.NimbusLookAndFeel".equals(app.settings.getSetting(SettingsManager.LOOK_N_FEEL)));
		assertEquals("Nimbus", UIManager.getLookAndFeel().getID());
		Gui.menu(app, res("lanroto.options_menu_label"), res("lanroto.themes_menu_label"), res("lanroto.menu_themes_Metal"));
		Gui.until("the Metal look", () -> UIManager.getLookAndFeel().getClass().getName().endsWith("MetalLookAndFeel"));
	}

	@Test
	public void launcherRunsTheTemplateAndQuits() throws Exception {
		File template = new File(work, "t.djt");
		new TemplateIO(app).saveTemplate(new JobTemplate(), template);
		Gui.later(() -> app.performOptions(new String[] {template.getPath()}));
		Gui.until("the opened template", () -> app.getTitle().contains("t.djt"));
		Gui.menu(app, res("lanroto.file_menu_label"), res("lanroto.menu_lanuncher_label"));
		JDialog wizard = Gui.window(JDialog.class, res("launcherwizard.title"));
		Gui.assertLabelled(wizard);
		// The wizard's second text field holds the launcher file's path.
		JTextField launcher = Gui.all(wizard, JTextField.class).get(1);
		Gui.type(launcher, path("missing/t.bat"));
		Gui.click(Gui.button(wizard, res("launcherwizard.save_button")));
		// A file in a missing folder gives write_error with its path. Only the text before the
		// system's reason is compared, because the reason varies.
		assertTrue(Gui.ok().startsWith(MessageFormat.format(res("launcherwizard.error.write_error"), path("missing/t.bat"), "")));
		assertTrue(wizard.isShowing());
		Files.createSymbolicLink(new File(work, "full.bat").toPath(), Paths.get("/dev/full"));
		Gui.type(launcher, path("full.bat"));
		Gui.click(Gui.button(wizard, res("launcherwizard.save_button")));
		assertEquals(MessageFormat.format(res("launcherwizard.error.write_error"), path("full.bat"), res("lanroto.error.write_failed")), Gui.ok());
		Gui.type(launcher, path("t.bat"));
		Gui.later(() -> Gui.button(wizard, res("launcherwizard.quit_radio")).setSelected(true));
		Gui.click(Gui.button(wizard, res("launcherwizard.save_button")));
		assertEquals(MessageFormat.format(res("launcherwizard.save_successful"), path("t.bat")), Gui.ok());
		String jar = Paths.get(LanroTo.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		String bat = Gui.read(new File(work, "t.bat"));
		// The launcher runs the jar with the template and /r, followed by /q from the quit choice.
		assertTrue(bat, bat.contains("\" -jar \"" + jar + "\" \"" + template.getPath() + "\" /r /q"));
	}

	@Test
	public void exitAsksToSaveAndCancelKeepsTheProgram() throws Exception {
		addJob("one");
		// Closing the window with an unsaved job asks to save, and Cancel keeps the program
		// showing.
		Gui.later(() -> app.dispatchEvent(new WindowEvent(app, WindowEvent.WINDOW_CLOSING)));
		assertEquals(MessageFormat.format(res("lanroto.save_prompt"), res("lanroto.exit_template_save")), Gui.answer(JOptionPane.CANCEL_OPTION));
		assertTrue(app.isShowing());
	}

	@Test
	public void commandLineErrorsAreShown() throws Exception {
		Gui.later(() -> app.performOptions(new String[] {path("none.djt")}));
		// A missing template file is reported with its path.
		assertEquals(MessageFormat.format(res("lanroto.error.no_template"), path("none.djt")), Gui.ok());
		File template = new File(work, "t.djt");
		new TemplateIO(app).saveTemplate(new JobTemplate(), template);
		Gui.later(() -> app.performOptions(new String[] {template.getPath(), "/x"}));
		// An unknown option is reported, yet the template given with it is still opened.
		assertEquals(MessageFormat.format(res("lanroto.error.invalid_param"), "/x"), Gui.ok());
		assertTrue(app.getTitle().contains("t.djt"));

		MetaTemplate mt = new MetaTemplate();
		mt.addTemplate(new JobTemplate());
		File meta = new File(work, "m.dmt");
		new TemplateIO(app).saveMetaTemplate(mt, meta);
		// A .dmt file opens in the meta template editor instead of the main window.
		Gui.later(() -> app.performOptions(new String[] {meta.getPath()}));
		JFrame editor = Gui.window(JFrame.class, res("metatemplateeditor.window-title"));
		Gui.until("the template in the editor", () -> Gui.all(editor, JList.class).get(0).getModel().getSize() == 1);
	}

	/** Whether the help page shows the text; the page loads on a thread of its own. */
	static boolean shows(JEditorPane page, String text) {
		// Reading may fail while the page is still loading; that counts as not shown yet, so the
		// check is simply false.
		try {
			Document doc = page.getDocument();
			return doc.getText(0, doc.getLength()).contains(text);
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void helpMenusShowTheirPages() throws Exception {
		// The about item's label carries the version through MessageFormat.
		Gui.menu(app, res("lanroto.help_menu_label"), MessageFormat.format(res("lanroto.menu_about_label"), LanroTo.version));
		JFrame help = Gui.window(JFrame.class, res("helpsystem.title"));
		JEditorPane page = Gui.all(help, JEditorPane.class).get(0);
		Gui.until("the about page", () -> shows(page, "Version " + LanroTo.version));

		Gui.menu(app, res("lanroto.meta_menu_label"), res("lanroto.menu_meta_editor"));
		JFrame editor = Gui.window(JFrame.class, res("metatemplateeditor.window-title"));
		// The editor's help item loads its page into the same help window's pane.
		Gui.menu(editor, res("metatemplateeditor.help_menu"), res("metatemplateeditor.help_menu_item"));
		Gui.until("the meta template page", () -> shows(page, "Meta Templates"));

		Gui.menu(app, res("lanroto.help_menu_label"), res("lanroto.menu_help_label"));
		Gui.until("the index page", () -> shows(page, "Bulk settings"));
		// The link is resolved against the page now shown, and firing an ACTIVATED event follows
		// it as a click would.
		URL link = new URL(page.getPage(), "about.html");
		Gui.later(() -> page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, link, "about.html")));
		Gui.until("the linked page", () -> shows(page, "Version " + LanroTo.version));
	}
}
