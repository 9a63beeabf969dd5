package net.sourceforge.lanroto;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File filter for the file types LanroTo reads and writes. Each type has a
 * code; the codes of 100 and up stand for groups of types.
 */
public class JobFileFilter extends FileFilter {

	/** Codes of the single file types */
	private static final int[] CODES = {
		0, 1, 2, 3, 4, 11, 12, 13, 14, 17, 18, 19, 20, 21, 22, 23
	};
	/** Extension of each code in CODES, same order */
	private static final String[] EXTENSIONS = {
		"avi", "ogm", "mkv", "mpg", "mpeg", "wav", "mp3", "ac3", "ogg",
		"vcf", "jobs", "avs", "djt", "dmt", "exe", "bat"
	};
	/** Groups: the group code first, then the codes it holds */
	private static final int[][] GROUPS = {
		{100, 0, 3, 4, 19},		// VirtualDub and NanDub video inputs
		{101, 0, 3, 4, 19},		// VirtualDubMod video inputs: AVI and MPEG
		{102, 1, 2},			// VirtualDubMod video inputs: OGM and Matroska
		{103, 11, 12, 13, 14},	// VirtualDubMod audio inputs
		{150, 20, 21}			// template or meta-template
	};

	/** The code this filter accepts */
	private int code;

	/** Create a filter for the files of the given code */
	public JobFileFilter(int fileCode) {
		// The code may stand for one type or for a group of 100 and up.
		code = fileCode;
	}

	/** Accepts the files of this filter's code, and folders so the chooser can browse */
	public boolean accept(File f) {
		// Folders are accepted whatever the code, so the chooser can browse into them.
		return f.isDirectory() || accept(getExtension(f));
	}

	/** Tells whether an extension (without the dot) belongs to this filter's code */
	public boolean accept(String extension) {
		if (extension == null)
			return false;
		// An exact match is tried first. A group code then matches any of its member codes: filter
		// 103 with "mp3" finds 12 among 11, 12, 13, 14.
		int format = calculateFormat(extension);
		if (format == code)
			return true;
		// No group starts with a single-type code, so for such a filter this loop finds nothing.
		for (int i = 0; i < GROUPS.length; i++) {
			if (GROUPS[i][0] == code) {
				for (int j = 1; j < GROUPS[i].length; j++)
					if (GROUPS[i][j] == format)
						return true;
			}
		}
		return false;
	}

	public String getDescription() {
		// The key is built from the code, for example "jobfilefilter.description_103".
		return LanroTo.resString("jobfilefilter.description_" + code);
	}

	/** The lower-case extension of a file without the dot, or null */
	public static String getExtension(File f) {
		return getExtension(f.getName());
	}

	/** The lower-case extension of a file name or path without the dot, or null */
	public static String getExtension(String name) {
		// Only the last path element counts, so a dot in a folder name is no extension: "/a.b/c"
		// gives null.
		String fileName = new File(name).getName();
		int i = fileName.lastIndexOf('.');
		// A name that starts with its only dot, or that ends with a dot, has no extension.
		if (i > 0 && i < fileName.length() - 1)
			return fileName.substring(i + 1).toLowerCase();
		return null;
	}

	/** The code of the file name's extension, or -1 when none matches */
	public static int calculateFileFormat(String name) {
		String extension = getExtension(name);
		if (extension == null)
			return -1;
		return calculateFormat(extension);
	}

	/** The code of an extension, or -1 */
	private static int calculateFormat(String extension) {
		// This is an exact match, so the extension must already be lower case, as getExtension
		// returns it.
		for (int i = 0; i < EXTENSIONS.length; i++) {
			if (EXTENSIONS[i].equals(extension))
				return CODES[i];
		}
		return -1;
	}

	/** The name of a file without its extension */
	public static String getFileName(File f) {
		String name = f.getName();
		// Only the last extension is cut: "week.2.djt" gives "week.2". A name whose only dot is
		// its first char is kept whole.
		int i = name.lastIndexOf('.');
		if (i > 0)
			return name.substring(0, i);
		return name;
	}

	/**
	 * The source type VirtualDubMod's job script gives an audio file of the
	 * given code, or null for a code that is no audio input.
	 */
	public static String getAudioConstant(int fileCode) {
		switch (fileCode) {
		case 11:
			return "0";
		case 12:
			return "1";
		case 13:
			return "2";
		case 14:
			return "3";
		default:
			return null;
		}
	}
}
