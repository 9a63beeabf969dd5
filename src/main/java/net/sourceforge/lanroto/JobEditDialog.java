package net.sourceforge.lanroto;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The JobEditDialog class provides a simple dialog for viewing and editing all
 * parameters for a job. It displays error popups for invalid input.
 */
public class JobEditDialog extends JDialog
    implements ActionListener {

  /**
   * This is the column count used for the main text fields on the standard tab.
   */
  public final int TEXT_WIDTH = 20;
  
  private Job job;
  private LanroTo parent;
  private SettingsManager settings;

  // layout components
  private Insets insets;

  // main components
  private JTextField jobName;
  private JTextField inputFileName;
  private JTextField outputFileName;
  private JTextField confFileName;
  private JButton confBrowseButton;
  private JRadioButton VDButton;
  private JRadioButton VDModButton;
  private JRadioButton NDButton;
  private ButtonGroup runWithButtons;
  private JCheckBox delCheck;

  // audio components
  // load audio options
  private JCheckBox loadWavCheck;
  private JTextField loadAudioField;
  private JButton loadWavButton;
  // save audio options
  private JCheckBox saveWavCheck;
  private JTextField saveWavField;
  private JButton saveWavButton;

  // avisynth components
  private JTextArea aviSynthText;
  private JButton loadAviSynthButton;

  // external run components
  private JCheckBox doRunCommandCheck;
  private JTextField runCommandField;

  /**
   * Construct the dialog box with the supplied job. The dialog will become the
   * center of attention. Once the user has confirmed his or her input, or when
   * the dialog is canceled, the dialog will be hidden.
   * 
   * @param owner
   *          the parent of the dialog box
   * @param title
   *          the title of the dialog box
   * @param modal
   *          whether or not this dialog box is modal
   * @param jobToEdit
   *          the job to edit
   * @param settingsManager
   *          the SettingsManager instance for this dialog
   */
  public JobEditDialog(LanroTo owner, String title, boolean modal, Job jobToEdit,
      SettingsManager settingsManager) {
    super(owner, title, modal);
    job = jobToEdit;
    parent = owner;
    settings = settingsManager;

    Container content = getContentPane();
    content.setLayout(new BorderLayout(5, 5));

    // create various layout components. Used across all tabs
    insets = new Insets(5, 5, 5, 5);

    // Create and add tabs to the tabbed pane
    JTabbedPane editTabs = new JTabbedPane();
    editTabs.addTab(LanroTo.resString("jobeditdialog.tab_standard"),
        getStandardPanel());
    editTabs.addTab(LanroTo.resString("jobeditdialog.tab_audio"),
        getAudioPanel());
    editTabs.addTab(LanroTo.resString("jobeditdialog.tab_avisynth"),
        getAVISynthPanel());
    editTabs.addTab(LanroTo.resString("jobeditdialog.tab_external"),
        getExternalPanel());
    content.add(editTabs, BorderLayout.CENTER);

    // Create okay and cancel buttons and add a listener to them
    JPanel okayCancel = new JPanel();
    okayCancel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 5));
    JButton okayButton = new JButton(LanroTo.resString("jobeditdialog.ok_button"));
    okayButton.addActionListener(this);
    okayCancel.add(okayButton);
    JButton cancelButton =
        new JButton(LanroTo.resString("jobeditdialog.cancel_button"));
    cancelButton.addActionListener(this);
    okayCancel.add(cancelButton);
    content.add(okayCancel, BorderLayout.SOUTH);

    // handle the window close button (X)
    addWindowListener(new JobEditDialogClosure(this));

    pack();

    // center the dialog on the parent frame
    setLocationRelativeTo(parent);

    // show the dialog
    setVisible(true);
  }

  /**
   * Builds the panel with the general job settings.
   * 
   * @return the standard settings panel
   */
  private JPanel getStandardPanel() {
    JPanel standardPanel = new JPanel();
    standardPanel.setLayout(new BoxLayout(standardPanel, BoxLayout.Y_AXIS));
    
    /*
     * General job settings (top of the panel)
     */
    JPanel fields = new JPanel();
    GridBagLayout gb = new GridBagLayout();
    // constraints are quite complicated for the labels, text fields, and
    // buttons. These define a simple 4 x 3 grid for the inputted info.
    GridBagConstraints labelC = new GridBagConstraints();
    GridBagConstraints textC = new GridBagConstraints();
    GridBagConstraints buttonC = new GridBagConstraints();
    labelC.gridx = 0;
    labelC.insets = insets;
    textC.gridx = 1;
    textC.insets = insets;
    buttonC.gridx = 2;
    buttonC.insets = insets;
    fields.setLayout(gb);

    // row = 0. Job name
    int row = 0;
    jobName = new JTextField(job.getJobName(), TEXT_WIDTH);
    JLabel nameLabel =
        new JLabel(LanroTo.resString("jobeditdialog.job_name"), JLabel.LEFT);
    nameLabel.setLabelFor(jobName);
    labelC.gridy = row;
    textC.gridy = row;
    gb.setConstraints(nameLabel, labelC);
    gb.setConstraints(jobName, textC);
    fields.add(nameLabel);
    fields.add(jobName);

    // row = 1. Input filename
    row = 1;
    inputFileName = new JTextField(job.getInputFileName(), TEXT_WIDTH);
    JLabel inLabel =
        new JLabel(LanroTo.resString("jobeditdialog.input_file"), JLabel.LEFT);
    inLabel.setLabelFor(inputFileName);
    JButton inBrowse =
        new JButton(LanroTo.resString("jobeditdialog.browse_button"));
    inBrowse.addActionListener(this);
    inBrowse.setActionCommand(LanroTo.resString("jobeditdialog.input_browse"));

    labelC.gridy = row;
    textC.gridy = row;
    buttonC.gridy = row;
    gb.setConstraints(inLabel, labelC);
    gb.setConstraints(inputFileName, textC);
    gb.setConstraints(inBrowse, buttonC);
    fields.add(inLabel);
    fields.add(inputFileName);
    fields.add(inBrowse);

    // row = 2. Output filename
    row = 2;
    outputFileName = new JTextField(job.getOutputFileName(), TEXT_WIDTH);
    JLabel outLabel =
        new JLabel(LanroTo.resString("jobeditdialog.output_file"), JLabel.LEFT);
    outLabel.setLabelFor(outputFileName);
    JButton outBrowse =
        new JButton(LanroTo.resString("jobeditdialog.browse_button"));
    outBrowse.addActionListener(this);
    outBrowse.setActionCommand(LanroTo.resString("jobeditdialog.output_browse"));
    labelC.gridy = row;
    textC.gridy = row;
    buttonC.gridy = row;
    gb.setConstraints(outLabel, labelC);
    gb.setConstraints(outputFileName, textC);
    gb.setConstraints(outBrowse, buttonC);
    fields.add(outLabel);
    fields.add(outputFileName);
    fields.add(outBrowse);

    // row = 3. Config filename
    row = 3;
    // The field starts empty unless the job already holds loaded settings, in which case it shows
    // the placeholder text that okay() recognises.
    confFileName = new JTextField(TEXT_WIDTH);
    if (job.isSettingsLoaded()) {
      confFileName.setText(LanroTo.resString("jobeditdialog.settings_loaded"));
    }
    JLabel confLabel =
        new JLabel(LanroTo.resString("jobeditdialog.config_file"),
            JLabel.LEFT);
    confLabel.setLabelFor(confFileName);
    confBrowseButton = new JButton(LanroTo.resString("jobeditdialog.browse_button"));
    confBrowseButton.addActionListener(this);
    confBrowseButton.setActionCommand(LanroTo.resString("jobeditdialog.config_browse"));
    labelC.gridy = row;
    textC.gridy = row;
    buttonC.gridy = row;
    gb.setConstraints(confLabel, labelC);
    gb.setConstraints(confFileName, textC);
    gb.setConstraints(confBrowseButton, buttonC);
    fields.add(confLabel);
    fields.add(confFileName);
    fields.add(confBrowseButton);

    standardPanel.add(fields);

    /*
     * Application chooser checkboxes (middle of the panel)
     */
    JPanel runPanel = new JPanel();
    runPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 2));
    
    // determine what apps are properly configured
    VDButton =
        new JRadioButton(LanroTo.resString("jobeditdialog.virtualdub"));
    VDButton.setEnabled(!settings.isDefault(SettingsManager.VD_EXE));
    // Run-with codes are 0 for VirtualDub, 1 for NanDub and 2 for VirtualDubMod. The button order
    // on screen does not follow the codes. getRunWithSelection and the switch below must use this
    // same mapping.
    VDButton.setSelected(job.getRunWith() == 0);
    VDButton.setActionCommand(LanroTo.resString("jobeditdialog.virtualdub"));
    VDModButton =
        new JRadioButton(LanroTo.resString("jobeditdialog.virtualdubmod"));
    VDModButton.setEnabled(!settings.isDefault(SettingsManager.VDMOD_EXE));
    VDModButton.setSelected(job.getRunWith() == 2);
    VDModButton.setActionCommand(LanroTo.resString("jobeditdialog.virtualdubmod"));
    NDButton = new JRadioButton(LanroTo.resString("jobeditdialog.nandub"));
    NDButton.setEnabled(!settings.isDefault(SettingsManager.ND_EXE));
    NDButton.setSelected(job.getRunWith() == 1);
    NDButton.setActionCommand(LanroTo.resString("jobeditdialog.nandub"));
    // group the radio buttons together
    runWithButtons = new ButtonGroup();
    runWithButtons.add(VDButton);
    runWithButtons.add(VDModButton);
    runWithButtons.add(NDButton);
    JLabel runLabel =
        new JLabel(LanroTo.resString("jobeditdialog.run_with"), JLabel.LEFT);
    runPanel.add(runLabel);
    runPanel.add(VDButton);
    runPanel.add(VDModButton);
    runPanel.add(NDButton);
    standardPanel.add(runPanel);

    // if no default has been set, use the last one chosen, if it is set up
    if (runWithButtons.getSelection() == null
        && !settings.isDefault(SettingsManager.LAST_RUN_WITH)) {
      try {
        int lastRun =
            Integer.parseInt(settings.getSetting(SettingsManager.LAST_RUN_WITH));
        // The stored code may select a button that was disabled above, because the group selection
        // ignores the enabled state.
        switch (lastRun) {
        case 0:
          VDButton.setSelected(true);
          break;
        case 1:
          NDButton.setSelected(true);
          break;
        case 2:
          VDModButton.setSelected(true);
          break;
        }
      } catch (NumberFormatException e) {
        // just use the default
      }
    }

    /*
     * More options (bottom of the panel)
     */
    JPanel delPanel = new JPanel();
    delPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 2));
    delCheck = new JCheckBox(LanroTo.resString("jobeditdialog.delete_input"));
    delCheck.setSelected(job.isDeleteInput());
    delPanel.add(delCheck);
    standardPanel.add(delPanel);

    return standardPanel;
  }

  /**
   * Builds the panel with the audio load and save options.
   * 
   * @return the audio panel
   */
  private JPanel getAudioPanel() {
    JPanel audioPanel = new JPanel();
    audioPanel.setLayout(new GridBagLayout());
    
    GridBagConstraints c = new GridBagConstraints();
    c.insets = insets;
    c.anchor = GridBagConstraints.WEST;
    
    // load audio check box goes on the left
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 2;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 1.0;
    loadWavCheck =
        new JCheckBox(LanroTo.resString("jobeditdialog.load_audio"),
            job.isLoadAudio());
    loadWavCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The file field and browse button follow the checkbox. They are set again below from the
        // initial state so the two always agree.
        loadAudioField.setEnabled(loadWavCheck.isSelected());
        loadWavButton.setEnabled(loadWavCheck.isSelected());
      }
    });
    audioPanel.add(loadWavCheck, c);
    
    // load audio file goes just below it
    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1.0;
    loadAudioField = new JTextField(job.getLoadAudioFile());
    loadAudioField.setEnabled(loadWavCheck.isSelected());
    audioPanel.add(loadAudioField, c);
    
    // browse button goes to the right of that but doesn't expand
    c.gridx = 1;
    c.gridy = 1;
    c.gridwidth = 1;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0.0;
    loadWavButton =
        new JButton(LanroTo.resString("jobeditdialog.browse_button"));
    loadWavButton.setEnabled(loadWavCheck.isSelected());
    loadWavButton.setActionCommand(LanroTo.resString("jobeditdialog.load_wav_browse"));
    loadWavButton.addActionListener(this);
    audioPanel.add(loadWavButton, c);
    
    // save audio goes below the first two components
    c.gridx = 0;
    c.gridy = 2;
    c.gridwidth = 2;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 1.0;
    saveWavCheck =
        new JCheckBox(LanroTo.resString("jobeditdialog.save_wav"),
            job.isSaveWav());
    saveWavCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        saveWavField.setEnabled(saveWavCheck.isSelected());
        saveWavButton.setEnabled(saveWavCheck.isSelected());
      }
    });
    audioPanel.add(saveWavCheck, c);
    
    // save audio field goes just below it
    c.gridx = 0;
    c.gridy = 3;
    c.gridwidth = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1.0;
    saveWavField = new JTextField(job.getSaveWavFile());
    saveWavField.setEnabled(saveWavCheck.isSelected());
    audioPanel.add(saveWavField, c);
    
    // like load audio, browse button goes to the right of that but doesn't
    // expand
    c.gridx = 1;
    c.gridy = 3;
    c.gridwidth = 1;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0.0;
    saveWavButton =
        new JButton(LanroTo.resString("jobeditdialog.browse_button"));
    saveWavButton.setEnabled(saveWavCheck.isSelected());
    saveWavButton.setActionCommand(LanroTo.resString("jobeditdialog.save_wav_browse"));
    saveWavButton.addActionListener(this);
    audioPanel.add(saveWavButton, c);
    return audioPanel;
  }

  /**
   * Builds the panel for editing the AviSynth script.
   * 
   * @return the AviSynth panel
   */
  private JPanel getAVISynthPanel() {
    JPanel aviSynthPanel = new JPanel();
    aviSynthPanel.setLayout(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();
    c.insets = insets;
    c.anchor = GridBagConstraints.CENTER;
    c.weightx = 1.0;
    
    // aviSynth label goes on top
    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.NONE;
    c.weighty = 0.0;
    JLabel scriptLabel =
        new JLabel(
            LanroTo.resString("jobeditdialog.avisynth_label"));
    aviSynthPanel.add(scriptLabel, c);

    // aviSynth text area
    c.gridx = 0;
    c.gridy = 1;
    c.fill = GridBagConstraints.BOTH;
    c.weighty = 1.0;
    aviSynthText = new JTextArea(job.getAviSynthScript());
    JScrollPane scriptScroll = new JScrollPane(aviSynthText);
    aviSynthPanel.add(scriptScroll, c);

    // load button goes at the bottom, and only fills the horizontal
    c.gridx = 0;
    c.gridy = 2;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weighty = 0.0;
    loadAviSynthButton =
        new JButton(LanroTo.resString("jobeditdialog.avisynth_load"));
    loadAviSynthButton.addActionListener(this);
    aviSynthPanel.add(loadAviSynthButton, c);

    return aviSynthPanel;
  }

  /**
   * Builds the panel for running an external command instead.
   * 
   * @return the external command panel
   */
  private JPanel getExternalPanel() {
    JPanel externalPanel = new JPanel();
    externalPanel.setLayout(new GridBagLayout());
    
    GridBagConstraints c = new GridBagConstraints();
    c.insets = insets;
    c.gridx = 0;
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 1.0;
    c.gridy = 0;
    
    doRunCommandCheck =
        new JCheckBox(LanroTo.resString("jobeditdialog.external_label1"));
    doRunCommandCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Ticking the box disables every control that the external-command path in okay() ignores.
        // Unticking re-enables them as they were built: program buttons only when the program is
        // set up, audio fields only when their own checkbox is on.
        boolean enabled = doRunCommandCheck.isSelected();
        runCommandField.setEnabled(enabled);
        confFileName.setEnabled(!enabled);
        confBrowseButton.setEnabled(!enabled);
        VDButton.setEnabled(!enabled && !settings.isDefault(SettingsManager.VD_EXE));
        VDModButton.setEnabled(!enabled && !settings.isDefault(SettingsManager.VDMOD_EXE));
        NDButton.setEnabled(!enabled && !settings.isDefault(SettingsManager.ND_EXE));
        loadWavCheck.setEnabled(!enabled);
        loadAudioField.setEnabled(!enabled && loadWavCheck.isSelected());
        loadWavButton.setEnabled(!enabled && loadWavCheck.isSelected());
        saveWavCheck.setEnabled(!enabled);
        saveWavField.setEnabled(!enabled && saveWavCheck.isSelected());
        saveWavButton.setEnabled(!enabled && saveWavCheck.isSelected());
        aviSynthText.setEnabled(!enabled);
        loadAviSynthButton.setEnabled(!enabled);
      }
    });
    externalPanel.add(doRunCommandCheck, c);
    
    c.gridy = 1;
    JLabel optionLabel =
        new JLabel(LanroTo.resString("jobeditdialog.external_label2"));
    externalPanel.add(optionLabel, c);
    
    c.gridy = 2;
    c.fill = GridBagConstraints.HORIZONTAL;
    runCommandField = new JTextField(job.getRunCommand());
    // The field starts disabled. It is enabled only by the checkbox listener, which is run below
    // when the job already has a command.
    runCommandField.setEnabled(false);
    externalPanel.add(runCommandField, c);
    
    // ensure the text field is enabled if external settings are already set
    if (runCommandField.getText().length() > 0) {
      doRunCommandCheck.setSelected(true);
      // Runs the checkbox's own listener so every field it governs is disabled, just as if the
      // user had ticked it. This relies on that anonymous listener being the first one registered;
      // a null event is passed, which is fine only while the listener never reads its event.
      doRunCommandCheck.getActionListeners()[0].actionPerformed(null);
    }
    
    return externalPanel;
  }
  
  /**
   * Perform a check of all components for valid contents. If valid, accept the
   * changes and close the dialog. If invalid, display a popup to help the user
   * fix any problems.
   */
  private void okay() {
    // only one program should be selected at a time
    int runWith = getRunWithSelection();

    // The name is the only field checked before the external-command path, so it is required in
    // every case.
    if (jobName.getText().length() <= 0) {
      displayError(LanroTo.resString("jobeditdialog.error.no_name"));
      jobName.grabFocus();
      return;
    }

    // -------------- External run options testing --------------
    if (doRunCommandCheck.isSelected() && runCommandField.getText().length() > 0) {
      job.setJobName(jobName.getText());
      job.setRunCommand(runCommandField.getText());
      job.setInputFileName(inputFileName.getText());
      job.setOutputFileName(outputFileName.getText());
      job.setDeleteInput(delCheck.isSelected());
      setVisible(false);
      return;
    }

    // -------------- Program testing --------------
    // A VirtualDub job runs only with a chosen program, and the file checks below follow it.
    if (runWith == -1) {
      displayError(LanroTo.resString("jobeditdialog.error.no_program"));
      return;
    }
    
    // -------------- Input file testing --------------
    if (inputFileName.getText().length() <= 0) {
      displayError(LanroTo.resString("jobeditdialog.error.no_input"));
      inputFileName.grabFocus();
      return;
    }
    String extension = JobFileFilter.getExtension(inputFileName.getText());

    if (runWith == 0 || runWith == 1) {
      JobFileFilter filter = new JobFileFilter(100);
      if (!filter.accept(extension)) {
        displayError(LanroTo.resString("jobeditdialog.error.bad_input_VD"));
        inputFileName.grabFocus();
        return;
      }
    } else if (runWith == 2) {
      JobFileFilter filter1 = new JobFileFilter(101);
      JobFileFilter filter2 = new JobFileFilter(102);
      if (!filter1.accept(extension) && !filter2.accept(extension)) {
        displayError(LanroTo.resString("jobeditdialog.error.bad_input_VDMOD"));
        inputFileName.grabFocus();
        return;
      }
    }

    // -------------- Output file testing --------------
    // file type only tested if not saving wav, as that overrides this setting
    if (!saveWavCheck.isSelected()) {
      if (outputFileName.getText().length() <= 0) {
        displayError(LanroTo.resString("jobeditdialog.error.no_output"));
        outputFileName.grabFocus();
        return;
      }

      if (runWith == 0 || runWith == 1) {
        int format = JobFileFilter.calculateFileFormat(outputFileName.getText());

        // VirtualDub and NanDub accept only format 0, so the stored format is always 0 on this
        // path.
        if (format != 0) {
          displayError(LanroTo.resString("jobeditdialog.error.bad_output_VD"));
          outputFileName.grabFocus();
          return;
        }

        job.setOutputFormat(format);
      } else if (runWith == 2) {
        // vdmod can output three different formats. use the selected format as
        // the output format.
        int format = JobFileFilter.calculateFileFormat(outputFileName.getText());

        // VirtualDubMod can write formats 0, 1 or 2. Whichever format the output name maps to is
        // stored on the job.
        if (format != 0 && format != 1
            && format != 2) {
          displayError(LanroTo.resString("jobeditdialog.error.bad_output_VDMOD"));
          outputFileName.grabFocus();
          return;
        }

        job.setOutputFormat(format);
      }
    }

    // -------------- Config file testing --------------
    if (confFileName.getText().length() <= 0) {
      displayError(LanroTo.resString("jobeditdialog.error.no_config"));
      confFileName.grabFocus();
      return;
    } else if (confFileName.getText().equals(
            LanroTo.resString("jobeditdialog.settings_loaded"))) {

      // the settings were previously loaded, so this is okay as is.
      // as long we have the settings in memory they can be saved if desired.
      if (job.getJobSettings().length() <= 0) {
        displayError(LanroTo.resString("jobeditdialog.error.bad_config_name"));
        confFileName.grabFocus();
        return;
      }
    } else {
      // load the configuration file. save it in case we need to output it
      // later.
      try {
        // Loading replaces the job's settings before they are validated. A file that fails the
        // "VirtualDub" check below still leaves its text stored on the job, even though the dialog
        // stays open.
        job.loadJobSettings(confFileName.getText());
      } catch (FileNotFoundException e) {
        displayError(MessageFormat.format(LanroTo.resString("jobeditdialog.error.no_config_found"), 
            confFileName.getText()));
        confFileName.grabFocus();
        return;
      } catch (IOException e) {
        displayError(MessageFormat.format(LanroTo.resString("jobeditdialog.error.config_reading_error"), 
            e.getLocalizedMessage()));
        confFileName.grabFocus();
        return;
      } catch (Exception e) {
        displayError(MessageFormat.format(LanroTo.resString("jobeditdialog.error.unexpected_config_error"), 
            e.getLocalizedMessage()));
        confFileName.grabFocus();
        return;
      }

      // check to see if the given file really is a VirtualDub .vcf
      // file. It should start with "VirtualDub".
      if (!job.getJobSettings().startsWith("VirtualDub")) {
        displayError(MessageFormat.format(LanroTo.resString("jobeditdialog.error.invalid_config_file"), 
            confFileName.getText()));
        confFileName.grabFocus();
        return;
      }
    }

    // -------------- Load audio testing --------------
    if (loadWavCheck.isSelected()) {
      String name = loadAudioField.getText();
      if (name.length() <= 0) {
        displayError(LanroTo.resString("jobeditdialog.error.no_load_audio"));
        loadAudioField.grabFocus();
        return;
      }
      extension = JobFileFilter.getExtension(name);

      if (runWith == 0 || runWith == 1) {
        JobFileFilter wav = new JobFileFilter(11);
        if (!wav.accept(extension)) {
          displayError(LanroTo.resString("jobeditdialog.error.bad_input_VD"));
          loadAudioField.grabFocus();
          return;
        }
      } else if (runWith == 2) {
        JobFileFilter audio = new JobFileFilter(103);
        if (!audio.accept(extension)) {
          displayError(LanroTo.resString("jobeditdialog.error.bad_input_VDMOD"));
          loadAudioField.grabFocus();
          return;
        }
      }

      // The load-audio file name is stored only when the box is ticked. When unticked, the
      // previous file name is kept and only the flag is cleared.
      job.setLoadAudioFile(name);
      job.setLoadAudio(true);
    } else {
      job.setLoadAudio(false);
    }

    // -------------- Save audio testing --------------
    if (saveWavCheck.isSelected()) {
      if (saveWavField.getText().length() <= 0) {
        displayError(LanroTo.resString("jobeditdialog.error.no_save_wav"));
        saveWavField.grabFocus();
        return;
      }
      
      job.setSaveWavFile(saveWavField.getText());
      // Saving a wav replaces any output format chosen above with 11. This is why the output file
      // checks are skipped when this box is ticked.
      job.setOutputFormat(11);
    }

    // -------------- All tests passed --------------
    job.setJobName(jobName.getText());
    job.setRunCommand("");
    job.setInputFileName(inputFileName.getText());
    job.setOutputFileName(outputFileName.getText());
    job.setRunWith(runWith);
    
    // save this choice if it's not already the current setting
    String runWithString = String.valueOf(job.getRunWith());
    if (!runWithString.equals(settings.getSetting(SettingsManager.LAST_RUN_WITH))) {
      settings.setSetting(SettingsManager.LAST_RUN_WITH, runWithString);
    }
    job.setDeleteInput(delCheck.isSelected());
    job.setAviSynthScript(aviSynthText.getText());
    
    setVisible(false);
  }

  /**
   * Display an error box with the supplied error text. This will be centered
   * over this dialog box.
   * 
   * @param message
   *          the error string
   */
  public void displayError(String message) {
    JOptionPane.showMessageDialog(this, message,
        LanroTo.resString("jobeditdialog.error_title"),
        JOptionPane.ERROR_MESSAGE);
  }

  /**
   * All done. Make this dialog go away and set the job to null.
   */
  final void cancel() {
    // A null job is how callers tell that the dialog was cancelled. The window close handler calls
    // this as well.
    job = null;
    setVisible(false);
  }

  /**
   * Brings up the file selection dialog for the input file.
   */
  private void browseInput() {
    String dir = null;
    if (!settings.isDefault(SettingsManager.IN_PATH)) {
      dir = settings.getSetting(SettingsManager.IN_PATH);
    }

    JFileChooser chooser = new JFileChooser(dir);
    JobFileFilter top;
    // This offers the same extension filters that okay() checks for the selected program. No
    // selection (-1) falls back to the VirtualDub filter.
    if (getRunWithSelection() == 2) {
      top = new JobFileFilter(101);
      chooser.addChoosableFileFilter(top);
      chooser.addChoosableFileFilter(new JobFileFilter(102));
    } else {
      top = new JobFileFilter(100);
      chooser.addChoosableFileFilter(top);
    }
    chooser.setFileFilter(top);

    int retVal = chooser.showOpenDialog(this);

    if (retVal == JFileChooser.APPROVE_OPTION) {
      inputFileName.setText(chooser.getSelectedFile().toString());

      // remember the directory if none has been set yet
      if (dir == null) {
        dir = chooser.getSelectedFile().getParent();
        if (dir != null) {
          settings.setSetting(SettingsManager.IN_PATH, dir);
        }
      }
    }
  }

  /**
   * Brings up the file selection dialog for the output file.
   */
  private void browseOutput() {
    String dir = null;
    if (!settings.isDefault(SettingsManager.OUT_PATH)) {
      dir = settings.getSetting(SettingsManager.OUT_PATH);
    }

    JFileChooser chooser = new JFileChooser(dir);

    // this filter is used by all three versions
    JobFileFilter top = new JobFileFilter(0);
    chooser.addChoosableFileFilter(top);
    // only vdmod gets the extra output filters
    if (getRunWithSelection() == 2) {
      chooser.addChoosableFileFilter(new JobFileFilter(1));
      chooser.addChoosableFileFilter(new JobFileFilter(2));
    }
    chooser.setFileFilter(top);

    int retVal = chooser.showSaveDialog(this);

    if (retVal == JFileChooser.APPROVE_OPTION) {
      outputFileName.setText(chooser.getSelectedFile().toString());

      // remember the directory if none has been set yet
      if (dir == null) {
        dir = chooser.getSelectedFile().getParent();
        if (dir != null) {
          settings.setSetting(SettingsManager.OUT_PATH, dir);
        }
      }
    }
  }

  /**
   * Brings up file selection dialog for the .vcf configuration file.
   */
  private void browseConfig() {
    String dir = null;
    if (!settings.isDefault(SettingsManager.CONF_PATH)) {
      dir = settings.getSetting(SettingsManager.CONF_PATH);
    }

    JFileChooser chooser = new JFileChooser(dir);
    chooser.setFileFilter(new JobFileFilter(17));
    int retVal = chooser.showOpenDialog(this);

    if (retVal == JFileChooser.APPROVE_OPTION) {
      confFileName.setText(chooser.getSelectedFile().toString());

      // remember the directory if none has been set yet
      if (dir == null) {
        dir = chooser.getSelectedFile().getParent();
        if (dir != null) {
          settings.setSetting(SettingsManager.CONF_PATH, dir);
        }
      }
    }
  }

  /**
   * Brings up file selection dialog for the load audio file.
   */
  private void browseLoadAudio() {
    // This reuses the input directory setting but never updates it.
    String dir = null;
    if (!settings.isDefault(SettingsManager.IN_PATH)) {
      dir = settings.getSetting(SettingsManager.IN_PATH);
    }

    JFileChooser chooser = new JFileChooser(dir);

    // vdmod has its own audio filter. the rest use wav
    if (getRunWithSelection() == 2) {
      chooser.setFileFilter(new JobFileFilter(103));
    } else {
      chooser.setFileFilter(new JobFileFilter(11));
    }

    int retVal = chooser.showOpenDialog(this);
    if (retVal == JFileChooser.APPROVE_OPTION) {
      loadAudioField.setText(chooser.getSelectedFile().toString());
    }
  }

  /**
   * Brings up file selection dialog for the save wav file.
   */
  private void browseSaveWav() {
    // This reuses the output directory setting but never updates it.
    String dir = null;
    if (!settings.isDefault(SettingsManager.OUT_PATH)) {
      dir = settings.getSetting(SettingsManager.OUT_PATH);
    }

    JFileChooser chooser = new JFileChooser(dir);
    chooser.setFileFilter(new JobFileFilter(11));
    int retVal = chooser.showSaveDialog(this);

    if (retVal == JFileChooser.APPROVE_OPTION) {
      saveWavField.setText(chooser.getSelectedFile().toString());
    }
  }

  /**
   * Loads an AviSynth script from the disk.
   */
  private void browseAviSynth() {
    String dir = null;
    if (!settings.isDefault(SettingsManager.IN_PATH)) {
      dir = settings.getSetting(SettingsManager.IN_PATH);
    }

    JFileChooser chooser = new JFileChooser(dir);
    chooser.setFileFilter(new JobFileFilter(19));

    int retVal = chooser.showOpenDialog(this);
    if (retVal == JFileChooser.APPROVE_OPTION) {
      // copy the file into the script text area
      Reader in = null;
      try {
        final int BUFFER_SIZE = 4096;
        StringBuffer sbuf = new StringBuffer(BUFFER_SIZE);
        char[] buf = new char[BUFFER_SIZE];
        in = new FileReader(chooser.getSelectedFile());
        int nch;
        // The file is read in 4096-character chunks until end of file, using the platform default
        // charset. An empty file clears the text area.
        while ((nch = in.read(buf, 0, buf.length)) != -1) {
          sbuf.append(buf, 0, nch);
        }
        in.close();
        aviSynthText.setText(sbuf.toString());
      } catch (IOException e) {
        // The reader is closed quietly on failure, so the close error cannot hide the read error
        // that gets reported.
        try { if (in != null) in.close(); } catch (IOException ioe) { }

        displayError(MessageFormat.format(LanroTo.resString("jobeditdialog.error.script_reading_error"), 
            e.getLocalizedMessage()));
      }
    }
  }

  /**
   * Get the current run with selection for this job. Makes use of the current
   * setting of the radio button group to determine.
   * 
   * @return the current run with selection
   */
  private int getRunWithSelection() {
    // Selection is resolved by comparing action commands with resource strings. An unmatched
    // command gives -1, just like no selection.
    ButtonModel selected = runWithButtons.getSelection();
    int retVal = -1;

    if (selected != null) {
      if (selected.getActionCommand().equals(
          LanroTo.resString("jobeditdialog.virtualdub"))) {
        retVal = 0;
      } else if (selected.getActionCommand().equals(
          LanroTo.resString("jobeditdialog.virtualdubmod"))) {
        retVal = 2;
      } else if (selected.getActionCommand().equals(
          LanroTo.resString("jobeditdialog.nandub"))) {
        retVal = 1;
      }
    }

    return retVal;
  }

  /**
   * Get the job being edited. This will return null if the dialog was canceled.
   * 
   * @return the edited job, or null if the creation/editing was canceled.
   */
  public Job getJob() {
    return job;
  }

  /**
   * Main actionPerformed handler for this dialog. It dispatches on the action
   * command to reduce the number of event handlers needed.
   * 
   * @param e
   *          the actionevent that was generated by the user.
   */
  public void actionPerformed(ActionEvent e) {
    String command = e.getActionCommand();

    // The OK and Cancel buttons never get an action command, so Swing reports their label text.
    // That is why these two branches compare against the same resource strings used as the button
    // labels. Changing either label string without matching it here makes the button do nothing.
    if (command.equals(LanroTo.resString("jobeditdialog.ok_button"))) {
      okay();
    } else if (command.equals(LanroTo.resString("jobeditdialog.cancel_button"))) {
      cancel();
    } else if (command.equals(LanroTo.resString("jobeditdialog.input_browse"))) {
      browseInput();
    } else if (command.equals(LanroTo.resString("jobeditdialog.output_browse"))) {
      browseOutput();
    } else if (command.equals(LanroTo.resString("jobeditdialog.config_browse"))) {
      browseConfig();
    } else if (command.equals(LanroTo.resString("jobeditdialog.load_wav_browse"))) {
      browseLoadAudio();
    } else if (command.equals(LanroTo.resString("jobeditdialog.save_wav_browse"))) {
      browseSaveWav();
    } else if (command.equals(LanroTo.resString("jobeditdialog.avisynth_load"))) {
      browseAviSynth();
    }
  }
}
