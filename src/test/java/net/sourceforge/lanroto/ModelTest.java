/*
 * Checks that TemplateIO writes and reads templates and meta-templates without losing job data,
 * that it reports broken or older files through a recording message handler, and that
 * JobFileFilter maps file names to codes and groups. The class setup starts the application and
 * makes one temporary folder that every test writes into. TemplateIO's messages all go to one
 * shared list, so each test that asserts on it clears it first.
 */
package net.sourceforge.lanroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Templates and meta-templates through TemplateIO, and JobFileFilter's file types. */
public class ModelTest {
	static File dir;
	/** Messages TemplateIO reported */
	static List<String> messages = new ArrayList<String>();
	static TemplateIO io = new TemplateIO(Gui.recorder(messages));

	@BeforeClass
	public static void strings() throws Exception {
		// Starting the application first points user.home at a new temporary folder, so the real
		// configuration is never touched.
		Gui.start();
		dir = Files.createTempDirectory("lanroto-model").toFile();
	}

	@AfterClass
	public static void close() throws Exception {
		Gui.closeAll();
	}

	/** A template with a VirtualDub job (audio in, AviSynth), a save-WAV job and a command job. */
	static JobTemplate template(String name) {
		JobTemplate jt = new JobTemplate();
		jt.setName(name);
		// The "*" names, the audio file, the script and deleteInput give the first job every
		// optional field set.
		Job vd = Gui.job("encode *", "/in/*.avi", "/out/*.avi");
		vd.setLoadAudio(true);
		vd.setLoadAudioFile("/in/*.wav");
		vd.setAviSynthScript("AviSource(\"%1\")\n");
		vd.setDeleteInput(true);
		jt.addJob(vd);
		Job wav = Gui.job("Caf\u00e9 audio", "/in/a.avi", "");
		wav.setRunWith(2);
		// Format 11 makes isSaveWav true, and the name's non-ASCII letter checks that the text
		// survives the file encoding.
		wav.setOutputFormat(11);
		wav.setSaveWavFile("/out/a.wav");
		jt.addJob(wav);
		Job cmd = new Job();
		cmd.setJobName("copy");
		cmd.setRunCommand("cp %1 %2");
		jt.addJob(cmd);
		return jt;
	}

	/** The pretty XML format trims the text of the scripts. */
	static void assertSameJobs(JobTemplate expected, JobTemplate actual) {
		assertEquals(expected.getName(), actual.getName());
		assertEquals(expected.numJobs(), actual.numJobs());
		for (int i = 0; i < expected.numJobs(); i++) {
			Job e = expected.getJob(i), a = actual.getJob(i);
			// Only the expected script and settings are trimmed, so the loaded text must equal the
			// trimmed original exactly; comparing lists shows every differing field at once.
			String[] want = {e.getJobName(), e.getInputFileName(), e.getOutputFileName(), e.getLoadAudioFile(), e.getSaveWavFile(), e.getRunCommand(), e.getAviSynthScript().trim(), e.getJobSettings().trim(), "" + e.getRunWith(), "" + e.isDeleteInput(), "" + e.isLoadAudio(), "" + e.isSaveWav()};
			String[] got = {a.getJobName(), a.getInputFileName(), a.getOutputFileName(), a.getLoadAudioFile(), a.getSaveWavFile(), a.getRunCommand(), a.getAviSynthScript(), a.getJobSettings(), "" + a.getRunWith(), "" + a.isDeleteInput(), "" + a.isLoadAudio(), "" + a.isSaveWav()};
			assertEquals(Arrays.asList(want), Arrays.asList(got));
		}
	}

	@Test
	public void templateKeepsJobsAndEachBulkType() {
		messages.clear();
		File file = new File(dir, "t.djt");
		// One file is overwritten for each bulk type 0 to 3; only types 1 and 3 carry extra data
		// to compare.
		for (int type = 0; type <= 3; type++) {
			JobTemplate jt = template("t" + type);
			jt.setBulkType(type);
			if (type == 1)
				jt.setBulkSelectionFiles(new ArrayList(Arrays.asList("/in/a.avi", "/in/b.avi")));
			if (type == 3) {
				jt.setBulkNumStart(7);
				jt.setBulkNumEnd(12);
				jt.setBulkNumZeroPad(true);
			}
			io.saveTemplate(jt, file);
			JobTemplate back = io.loadTemplate(file);
			assertSameJobs(jt, back);
			assertEquals(type, back.getBulkType());
			if (type == 1)
				assertEquals(jt.getBulkSelectionFiles(), back.getBulkSelectionFiles());
			if (type == 3)
				assertEquals("7 12 true", back.getBulkNumStart() + " " + back.getBulkNumEnd() + " " + back.isBulkNumZeroPad());
		}
		// The output format was never set, so the default 0 must come back after loading.
		assertEquals(0, io.loadTemplate(file).getJob(0).getOutputFormat());
		// None of the four round-trips may report anything.
		assertEquals(new ArrayList<String>(), messages);
	}

	@Test
	public void metaTemplateKeepsItsTemplates() {
		MetaTemplate mt = new MetaTemplate();
		mt.addTemplate(template("first"));
		JobTemplate second = template("second");
		// Dropping a job gives the templates 3 and 2 jobs, so a swapped or merged pair would fail.
		second.removeJob(0);
		mt.addTemplate(second);
		File file = new File(dir, "m.dmt");
		io.saveMetaTemplate(mt, file);
		MetaTemplate back = io.loadMetaTemplate(file);
		assertEquals(2, back.numTemplates());
		assertSameJobs(mt.getTemplate(0), back.getTemplate(0));
		assertSameJobs(second, back.getTemplate(1));
	}

	@Test
	public void badOrOlderFilesAreReported() throws Exception {
		messages.clear();
		// A root with the current format but no children loads as null, with exactly one read
		// error whose {0} is the canonical path.
		File broken = Gui.write(new File(dir, "broken.djt"), "<template xmlns=\"http://lanroto.sourceforge.net\" format=\"" + LanroTo.templateFormat + "\"/>");
		assertNull(io.loadTemplate(broken));
		assertEquals(Arrays.asList(LanroTo.resString("templateio.error.template_read").replace("{0}", broken.getCanonicalPath())), messages);

		messages.clear();
		// An older format with empty bulk and jobs still loads, with zero jobs, plus one message
		// naming its version.
		File old = Gui.write(new File(dir, "old.djt"), "<template xmlns=\"http://lanroto.sourceforge.net\" format=\"0.1\" version=\"0.0.1\"><bulk/><jobs/></template>");
		assertEquals(0, io.loadTemplate(old).numJobs());
		assertEquals(1, messages.size());
		assertTrue(messages.get(0), messages.get(0).contains("0.0.1"));
	}

	@Test
	public void fileTypesFromNames() {
		assertEquals(0, JobFileFilter.calculateFileFormat("/v/Clip.AVI"));
		assertEquals(2, JobFileFilter.calculateFileFormat("c.mkv"));
		assertEquals(11, JobFileFilter.calculateFileFormat("a.wav"));
		assertEquals(20, JobFileFilter.calculateFileFormat("t.djt"));
		assertEquals(21, JobFileFilter.calculateFileFormat("m.dmt"));
		// getExtension looks only at the file name, "noext", which has no dot, so the dot in the
		// folder gives no code.
		assertEquals(-1, JobFileFilter.calculateFileFormat("/dir.d/noext"));
		assertEquals(-1, JobFileFilter.calculateFileFormat("x.txt"));
		// Only the last dot is cut: "week.2.djt" gives "week.2".
		assertEquals("week.2", JobFileFilter.getFileName(new File("/t/week.2.djt")));
		assertEquals("djt", JobFileFilter.getExtension(new File("A.DJT")));
		assertNull(JobFileFilter.getExtension("/a.b/c"));
	}

	@Test
	public void filtersAcceptTheirTypesAndGroups() {
		// Group 100 holds codes 0, 3, 4 and 19; "avs" is 19 and passes, "mkv" is 2 and fails.
		assertTrue(new JobFileFilter(100).accept("avs"));
		assertFalse(new JobFileFilter(100).accept("mkv"));
		assertTrue(new JobFileFilter(102).accept("mkv"));
		// "ogm" is code 1, which belongs to group 102, not 101.
		assertFalse(new JobFileFilter(101).accept("ogm"));
		assertTrue(new JobFileFilter(103).accept("mp3"));
		assertTrue(new JobFileFilter(103).accept("wav"));
		// Code 11 heads no group, so only "wav" matches; "mp3" is 12.
		assertFalse(new JobFileFilter(11).accept("mp3"));
		assertTrue(new JobFileFilter(150).accept("dmt"));
		assertFalse(new JobFileFilter(0).accept((String) null));
		// Folders always pass; "x.dmt" is code 21 and no group is headed by 20.
		assertTrue(new JobFileFilter(20).accept(dir));
		assertFalse(new JobFileFilter(20).accept(new File(dir, "x.dmt")));
		assertTrue(JobFileFilter.getAudioConstant(12) != null);
		assertNull(JobFileFilter.getAudioConstant(0));
		// A description starting with "!" would mark a key missing from the strings file.
		assertFalse(new JobFileFilter(103).getDescription().startsWith("!"));
	}
}
