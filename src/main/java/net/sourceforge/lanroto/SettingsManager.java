package net.sourceforge.lanroto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Used to load, save, and manage settings for LanroTo
 * 
 */
public class SettingsManager {

	/* Internal constants */
	/** Name of the settings file */
	public static final String SETTINGS_FILE = "lanroto.cfg";
	/** Header placed in the settings file */
	public static final String SETTINGS_HEADER = "LanroTo: VirtualDub Job Manager Configuration file";
	/** Value for a default setting */
	public static final String DEFAULT = "";
	/** Boolean true value */
	public static final String TRUE = "TRUE";
	/** Boolean false value */
	public static final String FALSE = "FALSE";
	/** The settings fields */
	public static final String[] FIELDS = {
		"VirtualDubPath",
		"VirtualDubExecutable",
		"VirtualDubModPath",
		"VirtualDubModExecutable",
		"NanDubPath",
		"NanDubExecutable",
		"DefaultInputPath",
		"DefaultOutputPath",
		"DefaultVDConfigPath",
		"DefaultJobsPath",
		"DefaultTemplatePath",
		"LookAndFeel",
		"LastRunWith",
		"ShowConsole"
	};
	/* Fields Values */
	/**
	 * Each constant is an index into FIELDS, so the constants and the FIELDS array must stay in
	 * the same order and length.
	 */
	public static final int VD_PATH = 0;
	public static final int VD_EXE = 1;
	public static final int VDMOD_PATH = 2;
	public static final int VDMOD_EXE = 3;
	public static final int ND_PATH = 4;
	public static final int ND_EXE = 5;
	public static final int IN_PATH = 6;
	public static final int OUT_PATH = 7;
	public static final int CONF_PATH = 8;
	public static final int JOBS_PATH = 9;
	public static final int TEMP_PATH = 10;
	public static final int LOOK_N_FEEL = 11;
	public static final int LAST_RUN_WITH = 12;
	public static final int SHOW_CONSOLE = 13;
	
	/** Property object the settings are loaded into */
	private Properties settings;
	
	/** File to save settings to */
	private File settingsFile;
	
	/** Flag to indicate if settings have changed */
	private boolean hasChanged;
	
	/** Class to display error messages to the user */
	private MessageHandler parent;
	
	/** Creates a new instance of SettingsManager */
	public SettingsManager(MessageHandler handler) {
		
		// Set up file separator string
		String fileSep = System.getProperty("file.separator");

		// Set parent for displaying error messages
		parent = handler;
				
		// Initialize settings object
		settings = new Properties();
		
		// Set location of settings file
		String homeDir = System.getProperty("user.home");
		// The settings file always lives directly in the user's home directory.
		settingsFile = new File(homeDir + fileSep + SETTINGS_FILE);
		
		// Load in the default properties
		for (int i = 0; i < FIELDS.length; i++)
			settings.setProperty(FIELDS[i],DEFAULT);
		
		
		// Load in external properties
		FileInputStream fis = null;
		// Defaults are set before loading, so any key missing from the file reads back as DEFAULT.
		// Keys present in the file replace those defaults.
		if (settingsFile.exists()) {
			try {
				fis = new FileInputStream(settingsFile);
				settings.load(fis);
			} catch (IOException e) {
				// Unable to read in settings
				parent.displayError(MessageFormat.format(LanroTo.resString("settingsmanager.error.read_problem"),SETTINGS_FILE,e.getLocalizedMessage()));
			} finally {
				// Errors on close are ignored, because the settings are already loaded or the read
				// error was already shown.
				try {
					if (fis != null)
						fis.close();
				} catch (IOException e) {
				} // Do nothing
			}
		}
		// Cleared last so that neither the defaults nor the loaded values count as a change that
		// save() would write.
		hasChanged = false;
	}
	
	/** Gets the string value of a setting */
	public String getSetting(int settingID) {
		// settingID must be 0 to 13; any other value throws ArrayIndexOutOfBoundsException.
		return settings.getProperty(FIELDS[settingID], DEFAULT);
	}
	/** Set the string value of a setting */
	public void setSetting(int settingID, String value) {
		settings.setProperty(FIELDS[settingID], value);
		// Any call marks the settings changed, even if the value is the same as before.
		hasChanged = true;
	}
	/** Get the boolean value of a setting */
	public boolean getBoolean(int settingID) {
		// Only the exact string "TRUE" counts as true, so "true", an empty default or any other
		// text reads as false.
		return getSetting(settingID).equals(TRUE);
	}
	/** Set the boolean value of a setting */
	public void setBoolean(int settingID, boolean value) {
		setSetting(settingID, (value ? TRUE : FALSE));
	}
	/** Check to see if a setting is default or not set */
	public boolean isDefault(int settingID) {
		// A value that was explicitly set to the empty string also counts as default.
		return settings.getProperty(FIELDS[settingID],DEFAULT).equals(DEFAULT);
	}
	
	/** Saves the settings if any changes have been made */
	public void save() {
		// hasChanged stays true after a store, so every later call writes the file again.
		if (hasChanged) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(settingsFile);
				settings.store(fos,SETTINGS_HEADER);
			} catch (IOException e) {
				// Unable to write out settings
				parent.displayError(MessageFormat.format(LanroTo.resString("settingsmanager.error.write_problem"),SETTINGS_FILE,e.getLocalizedMessage()));
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
				} // Do Nothing
			}
		}
	}
}
