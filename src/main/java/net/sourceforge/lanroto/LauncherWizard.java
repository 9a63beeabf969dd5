package net.sourceforge.lanroto;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Creates a launcher batch file to run a template file.
 * Gives the option of setting a variety of launcher
 * options if run from the prompt.
 * The options are /q, /r, and /s.
 * You can also choose to have it run automatically or not.
 */
public class LauncherWizard extends JDialog implements ActionListener {

    /** The width to use for text fields */
    private final int FIELD_WIDTH=20;
    /** The platform's file separator as a String */
    private static final String fileSep =
        System.getProperty("file.separator");
    
    /** The LanroTo object */
    private LanroTo parent;
    /** The SettingsManager instance */
    private SettingsManager settings;
    /** Field with name of template file */
    private JTextField templateNameField;
    /** Checkbox indicating if job should be run */
    private JCheckBox runCheck;
    /** Radio button for shutting down after finishing */
    private JRadioButton shutdownRadio;
    /** Radio button for quitting after finishing */
    private JRadioButton quitRadio;
    /** Radio button indicating nothing happens after finishing */
    private JRadioButton noneRadio;
    /** ButtonGroup containing the 3 finish option radio buttons */
    private ButtonGroup exitGroup;
    /** Field containing the file name to save to */
    private JTextField saveNameField;
    /** Button to browse for template file */
    private JButton browseTemplateButton;
    /** Button to browse for launcher file to save */
    private JButton browseLauncherButton;
    /** Save button */
    private JButton saveButton;
    /** Cancel button */
    private JButton cancelButton;
    
    /**
     * Creates the LauncherWizard and assembles all its components.
     * 
     * @param parent	The LanroTo instance
     * @param sm	The SettingsManager instance
     * @param templateName	The name of the template file
     */
    public LauncherWizard (LanroTo parent, 
            SettingsManager sm, String templateName) {
        // Modal, so the parent window is blocked until this dialog is hidden.
        super(parent, true);
        this.parent = parent;
        this.settings = sm;
        this.setTitle(LanroTo.resString("launcherwizard.title"));
        JPanel content = new JPanel();
        content.setLayout(new BorderLayout(5, 10));
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JLabel info = new JLabel
        	(LanroTo.resString("launcherwizard.info_text"));
        info.setFont(new Font("Dialog", Font.PLAIN, 14));
        content.add(info, BorderLayout.NORTH);
        JPanel configPanel = new JPanel(); // main configuration
        configPanel.setBorder(BorderFactory.createTitledBorder
        		(BorderFactory.createEtchedBorder(), 
        				LanroTo.resString("launcherwizard.config_label")));
        configPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(5, 5, 5, 5); // uniform spacing
        // First row is label, field, and browse button
        c.gridy = 0;
        c.gridx = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        configPanel.add(new JLabel
        	(LanroTo.resString("launcherwizard.template_file")), c);
        c.gridx = 1;
        // Only the text fields get horizontal weight. The buttons reset weightx to 0, so extra
        // width goes to the fields.
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        templateNameField = new JTextField(templateName, FIELD_WIDTH);
        configPanel.add(templateNameField, c);
        c.gridx = 2;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        browseTemplateButton = new JButton(LanroTo.resString("launcherwizard.browse_button"));
        browseTemplateButton.addActionListener(this);
        configPanel.add(browseTemplateButton, c);
        // Second row just the check box with run value
        c.gridy = 1;
        c.gridx = 0;
        // Spans all three columns used by the label, field and button rows.
        c.gridwidth = 3;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        runCheck = new JCheckBox(LanroTo.resString("launcherwizard.run_check"), true);
        runCheck.addActionListener(this);
        configPanel.add(runCheck, c);
        // Third row has None/Quit/Shutdown radio buttons
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        // horizontal radio buttons
        JPanel donePanel = new JPanel();
        donePanel.setBorder(BorderFactory.createTitledBorder
                (BorderFactory.createEtchedBorder(), 
                        LanroTo.resString("launcherwizard.exit_label")));
        // None starts selected, and all three share exitGroup, so exactly one stays selected.
        noneRadio = new JRadioButton
        	(LanroTo.resString("launcherwizard.none_radio"), true);
        donePanel.add(noneRadio);
        quitRadio = new JRadioButton(LanroTo.resString
        		("launcherwizard.quit_radio"), false);
        donePanel.add(quitRadio);
        shutdownRadio = new JRadioButton(LanroTo.resString
        		("launcherwizard.shutdown_radio"), false);
        donePanel.add(shutdownRadio);
        exitGroup = new ButtonGroup();
        exitGroup.add(shutdownRadio);
        exitGroup.add(quitRadio);
        exitGroup.add(noneRadio);
        configPanel.add(donePanel, c);
        // Fourth row has save filename
        c.gridy = 3;
        c.gridx = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        configPanel.add(new JLabel
        		(LanroTo.resString("launcherwizard.launcher_file")), c);
        c.gridx = 1;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The launcher name starts from the template name and is empty when the extension is not
        // recognised.
        saveNameField = new JTextField(computeSaveName(templateName), 
                FIELD_WIDTH);
        configPanel.add(saveNameField, c);
        c.gridx = 2;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        browseLauncherButton = new JButton(LanroTo.resString("launcherwizard.browse_button"));
        browseLauncherButton.addActionListener(this);
        configPanel.add(browseLauncherButton, c);
        content.add(configPanel, BorderLayout.CENTER);
        // Bottom row is save and cancel buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        saveButton = new JButton(LanroTo.resString("launcherwizard.save_button"));
        saveButton.addActionListener(this);
        buttonPanel.add(saveButton);
        cancelButton = new JButton(LanroTo.resString("launcherwizard.cancel_button"));
        cancelButton.addActionListener(this);
        buttonPanel.add(cancelButton);
        content.add(buttonPanel, BorderLayout.SOUTH);
        this.setContentPane(content);
        this.pack();
        this.setLocationRelativeTo(parent);    
    }
    
    /**
     * Computes the save file name, 
     * as the template file name with extension changed to .bat.
     * 
     * @param templateName The file name of the template file
     * @return		The name of the file to save to
     */
    private String computeSaveName(String templateName) {
        StringBuffer sb = new StringBuffer(templateName);
        // Looks for ".djt" first, then ".dmt", and replaces from the match to the end. For example
        // "C:\t\week.djt" gives "C:\t\week.bat", and "a.djt.old" gives "a.bat".
        int index = sb.lastIndexOf(".djt");
        if (index == -1) {
        	index = sb.lastIndexOf(".dmt");
        	if (index == -1) return "";
        }
        sb.replace(index, sb.length(), ".bat");
        return sb.toString();
    }
    
    /**
     * Performs the save operation.
     * Checks the template and output files,
     * then builds the batch file and saves them.
     */
    private void doSave() {
        String templateName, launcherName, extension;
        String lanrotoJar = "";
        templateName = templateNameField.getText();
        // The template must be non-empty, end in .djt or .dmt, and exist. The launcher name is
        // checked only for being non-empty.
        if (templateName.length() <= 0
        		|| (!templateName.endsWith(".djt")
        				&& !templateName.endsWith(".dmt")) 
        		|| !(new File(templateName)).exists()) {
            displayError(MessageFormat.format(
            		LanroTo.resString("launcherwizard.error.bad_template"),
            			templateName));
            return;
        }
        launcherName = saveNameField.getText();
        if (launcherName.length() <= 0) {
            displayError(MessageFormat.format(
            		LanroTo.resString("launcherwizard.error.bad_launcher"),
            			launcherName));
            return;
        }
        try {
            Class c = LanroTo.class;
	        // The code source location is a URL path, so escapes such as %20 are decoded as UTF-8,
	        // the encoding of URL paths, to get a usable file path; a '+' there is a plus sign.
	        File dj = new File(URLDecoder.decode
	                (c.getProtectionDomain().getCodeSource().
	                        getLocation().getFile().replaceAll("\\+", "%2B"),
	                        "UTF-8"));
	        if (!dj.exists())
	            throw new IOException(LanroTo.resString
	            		("launcherwizard.error.jar_missing_error"));
	        lanrotoJar = dj.getCanonicalPath();
        } catch (UnsupportedEncodingException uEE) {
	        // Ignored; the jar path stays empty
	    } catch (IOException iOE) {
	        displayError(MessageFormat.format
	        	(LanroTo.resString("launcherwizard.error.jar_location_error"),
	        		iOE.getLocalizedMessage()));
	        return;
	    }
        // .bat is appended when missing, so a name like "go" is saved as "go.bat".
        extension = ".bat";
        if (!launcherName.endsWith(extension))
            launcherName = launcherName.concat(extension);
        // Each path is quoted so spaces survive the command line, e.g. "...\bin\javaw.exe" -jar
        // "C:\dm\dubman.jar" "C:\t\week.djt" /r /q.
        StringBuffer cmd = new StringBuffer("\"");
        // javaw.exe of the running Java installation
        cmd.append(new StringBuffer(String.valueOf(System.getProperty("java.home"))).
        	append(fileSep).append("bin").append(fileSep).
        		append("javaw.exe").toString());
        cmd.append("\" -jar \"");
        // Built using: -jar "dubmanpath" "templateFile"
        cmd.append(lanrotoJar);
        cmd.append("\" \"");
        cmd.append(templateName);
        cmd.append("\"");
        // /s and /q are added only together with /r, and the None choice adds neither.
        if (runCheck.isSelected()) {
            cmd.append(" /r");
            if (shutdownRadio.isSelected()) {
                cmd.append(" /s");
            } else if (quitRadio.isSelected()) {
                cmd.append(" /q");
            }
        }
        PrintWriter pw;
        try {
            // FileOutputStream replaces any existing launcher file of that name.
            pw = new PrintWriter(new FileOutputStream(launcherName));
            pw.println(cmd.toString());
            pw.close();
            // PrintWriter keeps write errors, such as a full disk, to itself until asked.
            if (pw.checkError())
                throw new IOException(LanroTo.resString("lanroto.error.write_failed"));
        } catch (IOException e) {
            displayError(MessageFormat.format
            		(LanroTo.resString("launcherwizard.error.write_error"),
            			launcherName, e.getLocalizedMessage()));
            return;
        }
        this.setVisible(false);
        parent.displayMessage
        	(MessageFormat.format
        			(LanroTo.resString("launcherwizard.save_successful"), 
        					launcherName));
    }
    
    /**
     * Displays an error message dialog.
     * 
     * @param message	The message to display
     */
    public void displayError(String message) {
        JOptionPane.showMessageDialog(this,
                message,
                LanroTo.resString("launcherwizard.error_title"),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Handles actionPerformed events from the buttons. 
     * Determines which button was pressed, and performs the appropriate 
     * action for that button.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == cancelButton) {
            this.setVisible(false);
        } else if (source == saveButton) {
            doSave();
        } else if (source == runCheck) {
            // The exit choices only take effect when the job runs, so they are disabled while run
            // is unchecked. Their selection is kept.
            noneRadio.setEnabled(runCheck.isSelected());
            quitRadio.setEnabled(runCheck.isSelected());
            shutdownRadio.setEnabled(runCheck.isSelected());
        } else if (source == browseTemplateButton) {
	        String dir = null;
	        // Starts in the template directory unless that setting is at its default. A null
	        // directory opens the chooser at the user's default directory.
	        if (!settings.isDefault(SettingsManager.TEMP_PATH))
		    dir = settings.getSetting(SettingsManager.TEMP_PATH);
	        JFileChooser chooser = new JFileChooser(dir);
	        chooser.setFileFilter(new JobFileFilter(150));
	        int retVal = chooser.showOpenDialog(this);
	        if (retVal == JFileChooser.APPROVE_OPTION) {
	            String name = chooser.getSelectedFile().toString();
	            templateNameField.setText(name);
	            // Choosing a template also recomputes the launcher name, replacing any name typed
	            // earlier.
	            saveNameField.setText(computeSaveName(name));
	        }
        } else if (source == browseLauncherButton) {
	        JFileChooser chooser = new JFileChooser();
	        chooser.setFileFilter(new JobFileFilter(23));
	        int retVal = chooser.showSaveDialog(this);
	        if (retVal == JFileChooser.APPROVE_OPTION) {
	            saveNameField.setText(chooser.getSelectedFile().toString());
	        }
        }
    }
}
