package net.sourceforge.lanroto;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;

/**
 * One job of a template: what to open, what to save, and how to run it.
 */
public class Job implements Serializable {

	/** Output format code (see JobFileFilter) that marks a "save WAV" job */
	private static final int SAVE_WAV_FORMAT = 11;

	/**
	 * Strings start empty, not null, so the is... tests below are false for a new job.
	 */
	private String jobName = "";
	private String inputFileName = "";
	private String outputFileName = "";
	private int outputFormat = 0;
	private boolean loadAudio = false;
	private String loadAudioFile = "";
	private String saveWavFile = "";
	private String runCommand = "";
	private String aviSynthScript = "";
	/** The text of a VirtualDub .vcf file */
	private String jobSettings = "";
	private boolean deleteInput = false;
	/** 0 VirtualDub, 1 NanDub, 2 VirtualDubMod, -1 not chosen yet */
	private int runWith = -1;

	public String getJobName() {
		return jobName;
	}
	public void setJobName(String name) {
		jobName = name;
	}
	public String getInputFileName() {
		return inputFileName;
	}
	public void setInputFileName(String name) {
		inputFileName = name;
	}
	public String getOutputFileName() {
		return outputFileName;
	}
	public void setOutputFileName(String name) {
		outputFileName = name;
	}
	public int getOutputFormat() {
		return outputFormat;
	}
	public void setOutputFormat(int format) {
		outputFormat = format;
	}
	public boolean isLoadAudio() {
		return loadAudio;
	}
	public void setLoadAudio(boolean load) {
		loadAudio = load;
	}
	public String getLoadAudioFile() {
		return loadAudioFile;
	}
	public void setLoadAudioFile(String name) {
		loadAudioFile = name;
	}
	public String getSaveWavFile() {
		return saveWavFile;
	}
	public void setSaveWavFile(String name) {
		saveWavFile = name;
	}
	public String getRunCommand() {
		return runCommand;
	}
	public void setRunCommand(String command) {
		runCommand = command;
	}
	public String getAviSynthScript() {
		return aviSynthScript;
	}
	public void setAviSynthScript(String script) {
		aviSynthScript = script;
	}
	public String getJobSettings() {
		return jobSettings;
	}
	public void setJobSettings(String settings) {
		jobSettings = settings;
	}
	public boolean isDeleteInput() {
		return deleteInput;
	}
	public void setDeleteInput(boolean delete) {
		deleteInput = delete;
	}
	public int getRunWith() {
		return runWith;
	}
	public void setRunWith(int program) {
		runWith = program;
	}

	/** A job saves only the audio track when its output format is WAV */
	public boolean isSaveWav() {
		// Code 11 is the "wav" entry in JobFileFilter's table.
		return outputFormat == SAVE_WAV_FORMAT;
	}
	/** A job with a command line runs it instead of a VirtualDub program */
	public boolean isRunCommand() {
		// An empty command counts as no command.
		return runCommand.length() > 0;
	}
	/** A job with a script opens it through AviSynth */
	public boolean isAviSynth() {
		// An empty script counts as no script.
		return aviSynthScript.length() > 0;
	}
	/** True once a .vcf file has been read into the job */
	public boolean isSettingsLoaded() {
		return jobSettings.length() > 0;
	}

	/** Reads the whole .vcf file into the job settings, line ends kept */
	public void loadJobSettings(String fileName) throws FileNotFoundException, IOException {
		// The file is read in chunks of 4096 chars with FileReader's default charset.
		StringBuffer sbuf = new StringBuffer();
		char[] buf = new char[4096];
		Reader in = new FileReader(fileName);
		try {
			int nch;
			while ((nch = in.read(buf, 0, buf.length)) != -1)
				sbuf.append(buf, 0, nch);
		} finally {
			// The reader is closed even when a read fails.
			in.close();
		}
		// The settings are replaced only after a full read, so a failed read keeps the old text.
		jobSettings = sbuf.toString();
	}

	/** The text shown for the job in the main window's list */
	public String toString() {
		return jobName;
	}
}
