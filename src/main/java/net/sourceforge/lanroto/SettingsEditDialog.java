/*
 * Shows a dialog for editing the program's tool locations, folder settings and console option,
 * loading each field from SettingsManager when it is built. The constructor lays out one row per
 * setting (label, text field, browse button) in a GridBagLayout, then packs and shows the dialog
 * itself, so for a modal dialog it returns only once the dialog is hidden. Browse buttons only
 * fill text fields through a file chooser; nothing is stored until OK, where okay() runs
 * validateAndSet on each field in a fixed order and stops at the first invalid one. Cancel and the
 * window's close button hide the dialog without writing anything.
 */
package net.sourceforge.lanroto;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Displays a dialog for editing the program settings.
 * 
 */
public class SettingsEditDialog extends JDialog implements ActionListener {
	/**
	 * Column count handed to every JTextField, which sets the preferred width that pack() uses.
	 */
	public final int TEXT_WIDTH = 20;
	
	private LanroTo parent;
	private SettingsManager settings;
	
	private JTextField vdPath;
	private JTextField vdModPath;
	private JTextField ndPath;
	private JTextField inPath;
	private JTextField outPath;
	private JTextField confPath;
	private JTextField jobsPath;
	private JTextField tempPath;
	
	private JCheckBox showConsole;
	
	/** Construct a new settings dialog.
	 * @param owner The Dialog's parent frame.
	 * @param title The title of the dialog.
	 * @param modal Whether this dialog attempts to be modal or not.
	 * @param settingsManager The SettingsManager currently in use.
	 */
	public SettingsEditDialog(LanroTo owner, String title, boolean modal, SettingsManager settingsManager) {
		super(owner, title, modal);
		parent	= owner;
		settings	= settingsManager;
		
		/*
		* Set up the section of the frame that allows the paths to be
		* specified.
		*/
		Container content = getContentPane();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		JPanel fields = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		// Three shared constraint objects fix the column (0 label, 1 text, 2 button); only gridy
		// changes per row.
		GridBagConstraints labelC = new GridBagConstraints();
		GridBagConstraints textC = new GridBagConstraints();
		GridBagConstraints buttonC = new GridBagConstraints();
		
		Insets spacing = new Insets(5, 5, 5, 5);
		labelC.gridx 	= 0; labelC.insets 	= spacing; labelC.anchor		= GridBagConstraints.WEST;
		textC.gridx 	= 1; textC.insets 	= spacing;
		buttonC.gridx	= 2; buttonC.insets 	= spacing;
		fields.setLayout(gb);
		
		int row = 0;
		// Executable fields show the file settings (the _EXE ones); the folder fields below
		// show the _PATH ones.
		vdPath = new JTextField(settings.getSetting(SettingsManager.VD_EXE), TEXT_WIDTH);
		JLabel vdLabel = new JLabel(LanroTo.resString("settingseditdialog.vd_location"), JLabel.LEFT);
		vdLabel.setLabelFor(vdPath);
		JButton vdBrowse = new JButton(LanroTo.resString("settingseditdialog.browse_label"));
		vdBrowse.addActionListener(this);
		vdBrowse.setActionCommand(LanroTo.resString("settingseditdialog.vd_browse"));
		
		// setConstraints stores a copy of the constraints, so changing gridy for the next row does
		// not move the components already placed.
		labelC.gridy	= row; textC.gridy	= row; buttonC.gridy	= row;
		gb.setConstraints(vdLabel, labelC); gb.setConstraints(vdPath, textC); gb.setConstraints(vdBrowse, buttonC);
		fields.add(vdLabel); fields.add(vdPath); fields.add(vdBrowse);
		++row;
		
		vdModPath = new JTextField(settings.getSetting(SettingsManager.VDMOD_EXE), TEXT_WIDTH);
		JLabel vdModLabel = new JLabel(LanroTo.resString("settingseditdialog.vdmod_location"), JLabel.LEFT);
		vdModLabel.setLabelFor(vdModPath);
		JButton vdModBrowse = new JButton(LanroTo.resString("settingseditdialog.browse_label"));
		vdModBrowse.addActionListener(this);
		vdModBrowse.setActionCommand(LanroTo.resString("settingseditdialog.vdmod_browse"));
		
		labelC.gridy	= row; textC.gridy	= row; buttonC.gridy	= row;
		gb.setConstraints(vdModLabel, labelC); gb.setConstraints(vdModPath, textC); gb.setConstraints(vdModBrowse, buttonC);
		fields.add(vdModLabel); fields.add(vdModPath); fields.add(vdModBrowse);
		++row;
		
		ndPath = new JTextField(settings.getSetting(SettingsManager.ND_EXE), TEXT_WIDTH);
		JLabel ndLabel = new JLabel(LanroTo.resString("settingseditdialog.nd_location"), JLabel.LEFT);
		ndLabel.setLabelFor(ndPath);
		JButton ndBrowse = new JButton(LanroTo.resString("settingseditdialog.browse_label"));
		ndBrowse.addActionListener(this);
		ndBrowse.setActionCommand(LanroTo.resString("settingseditdialog.nd_browse"));
		
		labelC.gridy	= row; textC.gridy	= row; buttonC.gridy	= row;
		gb.setConstraints(ndLabel, labelC); gb.setConstraints(ndPath, textC); gb.setConstraints(ndBrowse, buttonC);
		fields.add(ndLabel); fields.add(ndPath); fields.add(ndBrowse);
		++row;
		
		inPath = new JTextField(settings.getSetting(SettingsManager.IN_PATH), TEXT_WIDTH);
		JLabel inLabel = new JLabel(LanroTo.resString("settingseditdialog.input_path"), JLabel.LEFT);
		inLabel.setLabelFor(inPath);
		JButton inBrowse = new JButton(LanroTo.resString("settingseditdialog.browse_label"));
		inBrowse.addActionListener(this);
		inBrowse.setActionCommand(LanroTo.resString("settingseditdialog.input_browse"));
		
		labelC.gridy	= row; textC.gridy	= row; buttonC.gridy	= row;
		gb.setConstraints(inLabel, labelC); gb.setConstraints(inPath, textC); gb.setConstraints(inBrowse, buttonC);
		fields.add(inLabel); fields.add(inPath); fields.add(inBrowse);
		++row;
		
		outPath = new JTextField(settings.getSetting(SettingsManager.OUT_PATH), TEXT_WIDTH);
		JLabel outLabel = new JLabel(LanroTo.resString("settingseditdialog.output_path"), JLabel.LEFT);
		outLabel.setLabelFor(outPath);
		JButton outBrowse = new JButton(LanroTo.resString("settingseditdialog.browse_label"));
		outBrowse.addActionListener(this);
		outBrowse.setActionCommand(LanroTo.resString("settingseditdialog.output_browse"));
		
		labelC.gridy	= row; textC.gridy	= row; buttonC.gridy	= row;
		gb.setConstraints(outLabel, labelC); gb.setConstraints(outPath, textC); gb.setConstraints(outBrowse, buttonC);
		fields.add(outLabel); fields.add(outPath); fields.add(outBrowse);
		++row;
		
		confPath = new JTextField(settings.getSetting(SettingsManager.CONF_PATH), TEXT_WIDTH);
		JLabel confLabel = new JLabel(LanroTo.resString("settingseditdialog.conf_path"), JLabel.LEFT);
		confLabel.setLabelFor(confPath);
		JButton confBrowse = new JButton(LanroTo.resString("settingseditdialog.browse_label"));
		confBrowse.addActionListener(this);
		confBrowse.setActionCommand(LanroTo.resString("settingseditdialog.config_browse"));
		
		labelC.gridy	= row; textC.gridy	= row; buttonC.gridy	= row;
		gb.setConstraints(confLabel, labelC); gb.setConstraints(confPath, textC); gb.setConstraints(confBrowse, buttonC);
		fields.add(confLabel); fields.add(confPath); fields.add(confBrowse);
		++row;
		
		jobsPath = new JTextField(settings.getSetting(SettingsManager.JOBS_PATH), TEXT_WIDTH);
		JLabel jobsLabel = new JLabel(LanroTo.resString("settingseditdialog.jobs_path"), JLabel.LEFT);
		jobsLabel.setLabelFor(jobsPath);
		JButton jobsBrowse = new JButton(LanroTo.resString("settingseditdialog.browse_label"));
		jobsBrowse.addActionListener(this);
		jobsBrowse.setActionCommand(LanroTo.resString("settingseditdialog.jobs_browse"));
		
		labelC.gridy	= row; textC.gridy	= row; buttonC.gridy	= row;
		gb.setConstraints(jobsLabel, labelC); gb.setConstraints(jobsPath, textC); gb.setConstraints(jobsBrowse, buttonC);
		fields.add(jobsLabel); fields.add(jobsPath); fields.add(jobsBrowse);
		++row;
		
		tempPath = new JTextField(settings.getSetting(SettingsManager.TEMP_PATH), TEXT_WIDTH);
		JLabel tempLabel = new JLabel(LanroTo.resString("settingseditdialog.template_path"), JLabel.LEFT);
		tempLabel.setLabelFor(tempPath);
		JButton tempBrowse = new JButton(LanroTo.resString("settingseditdialog.browse_label"));
		tempBrowse.addActionListener(this);
		tempBrowse.setActionCommand(LanroTo.resString("settingseditdialog.template_browse"));
		
		labelC.gridy	= row; textC.gridy	= row; buttonC.gridy	= row;
		gb.setConstraints(tempLabel, labelC); gb.setConstraints(tempPath, textC); gb.setConstraints(tempBrowse, buttonC);
		fields.add(tempLabel); fields.add(tempPath); fields.add(tempBrowse);
		++row;
		
		
		// The checkbox starts from the stored boolean and is written back only when OK passes
		// every field check.
		showConsole = new JCheckBox(LanroTo.resString("settingseditdialog.show_console"), settings.getBoolean(SettingsManager.SHOW_CONSOLE));
		// labelC is reused with gridwidth 3 and CENTER so the checkbox spans all three columns;
		// any row added after this must reset gridwidth and anchor.
		labelC.gridy	= row; labelC.gridwidth = 3; labelC.anchor		= GridBagConstraints.CENTER;
		gb.setConstraints(showConsole, labelC);
		fields.add(showConsole);
		
		content.add(fields);
		
		/*
		* Create the panel that includes the Okay/Cancel buttons
		*/
		JPanel okayCancel = new JPanel();
		// Centred flow with a 20-pixel horizontal gap between the OK and Cancel buttons.
		okayCancel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 5));
	
		// No action command is set on OK or Cancel, so Swing reports the button text, which is
		// what actionPerformed compares against.
		JButton okayButton = new JButton(LanroTo.resString("settingseditdialog.ok_label"));
		okayButton.addActionListener(this);
		okayCancel.add(okayButton);
		
		JButton cancelButton = new JButton(LanroTo.resString("settingseditdialog.cancel_label"));
		cancelButton.addActionListener(this);
		okayCancel.add(cancelButton);
		
		content.add(okayCancel);
		
		/*
		* Turn off the dialog when they click the close button in the
		* corner.
		*/
		addWindowListener(new WindowAdapter() {
			// Routes the corner close button through cancel() so closing behaves exactly like
			// Cancel.
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		
		// Actually display the SettingsDialog
		pack();
		setLocationRelativeTo(parent);
		// For a modal dialog this call blocks until okay() or cancel() hides it.
		setVisible(true);
	}
	
	/**
	 * Fields are checked top to bottom and each valid one is written to settings at once, so if a
	 * later field fails, the earlier ones stay saved while the dialog remains open on the failing
	 * field.
	 */
	private void okay() {
		if (!validateAndSet(vdPath, SettingsManager.VD_PATH, SettingsManager.VD_EXE, LanroTo.resString("settingseditdialog.error.no_vd"))) return;
		if (!validateAndSet(vdModPath, SettingsManager.VDMOD_PATH, SettingsManager.VDMOD_EXE, LanroTo.resString("settingseditdialog.error.no_vdmod"))) return;
		if (!validateAndSet(ndPath, SettingsManager.ND_PATH, SettingsManager.ND_EXE, LanroTo.resString("settingseditdialog.error.no_nd"))) return;
		// Passing -1 as the file setting marks a folder-only field, so only the path setting is
		// checked and written.
		if (!validateAndSet(inPath, SettingsManager.IN_PATH, -1, LanroTo.resString("settingseditdialog.error.no_input"))) return;
		if (!validateAndSet(outPath, SettingsManager.OUT_PATH, -1, LanroTo.resString("settingseditdialog.error.no_output"))) return;
		if (!validateAndSet(confPath, SettingsManager.CONF_PATH, -1, LanroTo.resString("settingseditdialog.error.no_vcf"))) return;
		if (!validateAndSet(jobsPath, SettingsManager.JOBS_PATH, -1, LanroTo.resString("settingseditdialog.error.no_jobs"))) return;
		if (!validateAndSet(tempPath, SettingsManager.TEMP_PATH, -1, LanroTo.resString("settingseditdialog.error.no_template"))) return;
		
		settings.setBoolean(SettingsManager.SHOW_CONSOLE, showConsole.isSelected());
		
		// Reached only when every field passed; hiding here lets a blocked modal constructor
		// return.
		setVisible(false);
	}
	
	/**
	 * Returns false after showing an error and focusing the field when non-empty text fails its
	 * disk check; otherwise writes the settings and returns true. For an executable field both the
	 * file and its parent folder are stored, e.g. "bin/tool.exe" typed with working directory
	 * "/home/u" stores "/home/u/bin/tool.exe" and "/home/u/bin".
	 */
	private boolean validateAndSet(JTextField field, int pathSetting, int fileSetting, String error) {
		String value = field.getText();
		// A negative fileSetting means the field names a folder rather than an executable.
		boolean isFile = fileSetting >= 0;
		if (!value.equals("")) {
			// Text equal to the stored value (the file setting for executables, the path setting
			// for folders) is accepted as-is, without checking the disk again.
			if (!(value.equals(isFile ? settings.getSetting(fileSetting) : settings.getSetting(pathSetting)))) {
				File file = new File(value);
				if (isFile) {
						if (!file.exists() || !file.isFile()) {
							// The error text is a MessageFormat pattern that receives the typed
							// value as its first argument.
							displayError(MessageFormat.format(error, value));
							field.grabFocus();
							return false;
						} else {
							settings.setSetting(fileSetting, file.getAbsolutePath());
							// The folder setting is derived from the chosen file rather than
							// typed, keeping the two settings in step.
							settings.setSetting(pathSetting, file.getAbsoluteFile().getParent());
						}
				} else {
					if (!file.exists() || !file.isDirectory()) {
						displayError(MessageFormat.format(error, value));
						field.grabFocus();
						return false;
					} else {
						settings.setSetting(pathSetting, file.getAbsolutePath());
					}
				}
			}
		} else {
			// An empty field clears the setting to "" only when it is not already at its default;
			// for an executable field the file setting is cleared too.
			if (!settings.isDefault(pathSetting)) {
				settings.setSetting(pathSetting, "");
				if (isFile) {
					settings.setSetting(fileSetting, "");
				}
			}
		}
		return true;
	}

	/**
	 * Bring up a modal dialog to dispay the message to the user.
	 * @param message The string to display to the user.
	 */
	public void displayError(String message) {
		// showMessageDialog is modal and parented to this dialog, so the user must dismiss the
		// error before correcting the field.
		JOptionPane.showMessageDialog(this, message, LanroTo.resString("settingseditdialog.error_title"), JOptionPane.ERROR_MESSAGE);
	}

	/*
	 * Hide the dialog.
	 */
	final void cancel() {
		// Only hides the window; settings stay as they were, and any typed text remains only in
		// the fields.
		setVisible(false);
	}
	
	/**
	 * Each browse method opens a fresh chooser at its default start folder and copies the
	 * selection into its field only on APPROVE_OPTION; cancelling leaves the field unchanged.
	 */
	private void browseVD() {
		JFileChooser chooser = new JFileChooser();
		// The three executable choosers share the same JobFileFilter; the folder choosers below
		// use DIRECTORIES_ONLY instead.
		chooser.setFileFilter(new JobFileFilter(22));
		int retVal = chooser.showOpenDialog(this);
		if (retVal == JFileChooser.APPROVE_OPTION) {
			vdPath.setText(chooser.getSelectedFile().toString());
		}
	}
	
	private void browseVDMod() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new JobFileFilter(22));
		int retVal = chooser.showOpenDialog(this);
		if (retVal == JFileChooser.APPROVE_OPTION) {
			vdModPath.setText(chooser.getSelectedFile().toString());
		}
	}
	
	private void browseND() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new JobFileFilter(22));
		int retVal = chooser.showOpenDialog(this);
		if (retVal == JFileChooser.APPROVE_OPTION) {
			ndPath.setText(chooser.getSelectedFile().toString());
		}
	}
	
	/**
	 * Folder fields allow only directories to be picked, matching the isDirectory check
	 * validateAndSet applies on OK.
	 */
	private void browseIn() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int retVal = chooser.showOpenDialog(this);
		if (retVal == JFileChooser.APPROVE_OPTION) {
			inPath.setText(chooser.getSelectedFile().toString());
		}
	}
	
	private void browseOut() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int retVal = chooser.showOpenDialog(this);
		if (retVal == JFileChooser.APPROVE_OPTION) {
			outPath.setText(chooser.getSelectedFile().toString());
		}
	}
	
	private void browseConf() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int retVal = chooser.showOpenDialog(this);
		if (retVal == JFileChooser.APPROVE_OPTION) {
			confPath.setText(chooser.getSelectedFile().toString());
		}
	}
	
	private void browseJobs() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int retVal = chooser.showOpenDialog(this);
		if (retVal == JFileChooser.APPROVE_OPTION) {
			jobsPath.setText(chooser.getSelectedFile().toString());
		}
	}
	
	private void browseTemp() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int retVal = chooser.showOpenDialog(this);
		if (retVal == JFileChooser.APPROVE_OPTION) {
			tempPath.setText(chooser.getSelectedFile().toString());
		}
	}
	
	/*
	 * An action that we are listening for has occurred..
	 */
	public void actionPerformed(ActionEvent e) {
		// Browse buttons carry commands taken from their own resource keys, while OK and Cancel
		// carry their labels, so all dispatch goes through resString lookups.
		String command = e.getActionCommand();
		
		// Branches are tested in order, so if two resource strings resolved to the same text, the
		// earlier branch would handle both buttons.
		if (command.equals(LanroTo.resString("settingseditdialog.ok_label"))) {
			okay();
		} else if(command.equals(LanroTo.resString("settingseditdialog.cancel_label"))) {
			cancel();
		} else if(command.equals(LanroTo.resString("settingseditdialog.vd_browse"))) {
			browseVD();
		} else if(command.equals(LanroTo.resString("settingseditdialog.vdmod_browse"))) {
			browseVDMod();
		} else if(command.equals(LanroTo.resString("settingseditdialog.nd_browse"))) {
			browseND();
		} else if(command.equals(LanroTo.resString("settingseditdialog.input_browse"))) {
			browseIn();
		} else if(command.equals(LanroTo.resString("settingseditdialog.output_browse"))) {
			browseOut();
		} else if(command.equals(LanroTo.resString("settingseditdialog.config_browse"))) {
			browseConf();
		} else if(command.equals(LanroTo.resString("settingseditdialog.jobs_browse"))) {
			browseJobs();
		} else if(command.equals(LanroTo.resString("settingseditdialog.template_browse"))) {
			browseTemp();
		}
	}
}
