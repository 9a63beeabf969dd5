package net.sourceforge.lanroto;

import java.awt.BorderLayout;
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
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;

/**
 * MetaTemplateEditor - a window which allows one to manage lists of
 * JobTemplate objects.
 */
public class MetaTemplateEditor extends JFrame implements ActionListener,
    MessageHandler {

    /*--------- Constructor and associated methods ---------*/

    /**
     * Constructor - create a new MetaTemplateEditor window, using the
     * settings supplied as arguments.
     *
     * @param parent - the LanroTo object which is the parent of this object.
     * @param settings - the user settings.
     */
    public MetaTemplateEditor(LanroTo parent, SettingsManager settings) {

        // The title is set again by updateWindowTitle() below, once the file name is known.
        super(LanroTo.resString("metatemplateeditor.window-title"));
        this.parent = parent;
        this.settings = settings;
        // Start with an empty, unsaved meta-template, so the "untitled" title and a clean change
        // flag match what is shown.
        mt = new MetaTemplate();
        templateFile = null;
        hasChanged = false;
        if (LanroTo.windowIcon != null) {
            this.setIconImage(LanroTo.windowIcon);
        }
        updateWindowTitle();
        // TemplateIO reports load and save errors through this window, which is why it receives
        // this object as its MessageHandler.
        parser = new TemplateIO(this);
        // Closing the window goes through doClose() so unsaved changes get a save prompt;
        // cancelling that prompt leaves the window open.
        this.addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                doClose();
            }

        });
        this.setJMenuBar(makeMenu());
        JPanel cp = new JPanel();
        cp.setLayout(new BorderLayout(5, 5));
        cp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout(5, 5));
        mainPanel.setBorder(BorderFactory.
                createCompoundBorder(
                BorderFactory.createTitledBorder(LanroTo.
                resString("metatemplateeditor.list_border_title")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // getTemplateList() creates the JList on first use, so it must exist before refreshList()
        // or the button handlers run.
        JScrollPane scroll = new JScrollPane(getTemplateList());
        mainPanel.add(scroll, BorderLayout.CENTER);
        mainPanel.add(makeLeftControlPanel(), BorderLayout.WEST);
        mainPanel.add(makeRightControlPanel(), BorderLayout.EAST);
        cp.add(mainPanel, BorderLayout.CENTER);
        cp.add(makeProcessPanel(), BorderLayout.SOUTH);
        setContentPane(cp);
        // Pack after the content pane is complete so the window is sized to fit every control.
        this.pack();
        // Centres the editor over the main window.
        this.setLocationRelativeTo(parent);

    }

    /**
     * A function to make the menu bar for the frame.
     */
    private JMenuBar makeMenu() {

        JMenuBar mb;
        JMenu menu;
        mb = new JMenuBar();

        /* Create File menu and attach it to the menu bar */

        menu = new JMenu(LanroTo.resString("metatemplateeditor.file_menu"));

        /* Create menu items and attach them to the File menu */

        newItem = new JMenuItem(LanroTo.resString("metatemplateeditor.new_menu_item"));
        newItem.addActionListener(this);
        menu.add(newItem);
        openItem = new JMenuItem(LanroTo.resString("metatemplateeditor.open_menu_item"));
        openItem.addActionListener(this);
        menu.add(openItem);
        saveItem = new JMenuItem(LanroTo.resString("metatemplateeditor.save_menu_item"));
        saveItem.addActionListener(this);
        menu.add(saveItem);
        saveAsItem = new JMenuItem(LanroTo.resString("metatemplateeditor.saveas_menu_item"));
        saveAsItem.addActionListener(this);
        menu.add(saveAsItem);
        menu.add(new JSeparator());
        closeItem = new JMenuItem(LanroTo.resString("metatemplateeditor.close_menu_item"));
        closeItem.addActionListener(this);
        menu.add(closeItem);

        /* Do help menu */

        JMenu helpMenu = new JMenu(LanroTo.resString
                ("metatemplateeditor.help_menu"));

        helpItem = new JMenuItem(LanroTo.resString
                ("metatemplateeditor.help_menu_item"));
        helpItem.addActionListener(this);
        helpMenu.add(helpItem);

        /* Add menus to menu bar */

        mb.add(menu);
        mb.add(helpMenu);
        return mb;

    }

    /**
     * A function to make a panel of control buttons for the list.
     *
     * @return the control panel.
     */
    private JPanel makeLeftControlPanel() {

        JPanel listControlPanel = new JPanel();
        // The first button has no spacing; the middle buttons get 5 pixels above and 10 below to
        // separate them as a group.
        Insets firstButtonInsets = new Insets(0, 0, 0, 0);
        Insets secondButtonInsets = new Insets(5, 0, 10, 0);
        Insets emptyInsets = new Insets(0, 0, 0, 0);
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 1.0;
        c.weighty = 0.0;
        listControlPanel.setLayout(gb);
        c.gridy = 0;
        c.insets = firstButtonInsets;
        addFileButton = new JButton(LanroTo.resString("metatemplateeditor.add_file"));
        addFileButton.addActionListener(this);
        gb.setConstraints(addFileButton, c);
        listControlPanel.add(addFileButton);
        c.gridy = 1;
        c.insets = secondButtonInsets;
        addCurrentButton = new JButton(LanroTo.resString("metatemplateeditor.add_current"));
        addCurrentButton.addActionListener(this);
        gb.setConstraints(addCurrentButton, c);
        listControlPanel.add(addCurrentButton);
        c.gridy = 2;
        c.insets = secondButtonInsets;
        editTemplateButton = new JButton(LanroTo.resString("metatemplateeditor.edit_template"));
        editTemplateButton.addActionListener(this);
        gb.setConstraints(editTemplateButton, c);
        listControlPanel.add(editTemplateButton);
        c.gridy = 3;
        c.insets = emptyInsets;
        renameTemplateButton = new JButton(LanroTo.resString("metatemplateeditor.rename_template"));
        renameTemplateButton.addActionListener(this);
        gb.setConstraints(renameTemplateButton, c);
        listControlPanel.add(renameTemplateButton);

        /* Constraints for a filler panel below the buttons. */

        c.gridy = 4;
        c.insets = emptyInsets;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        JPanel filler = new JPanel();
        gb.setConstraints(filler, c);
        listControlPanel.add(filler);

        return listControlPanel;

    }

    /**
     * A function to make a panel of control buttons for the list.
     *
     * @return the control panel.
     */
    private JPanel makeRightControlPanel() {

        JPanel listControlPanel = new JPanel();
        // Remove and move-down get 10 pixels below; move-up gets 5, so the two move buttons sit
        // closer together.
        Insets firstButtonInsets = new Insets(0, 0, 10, 0);
        Insets secondButtonInsets = new Insets(0, 0, 5, 0);
        Insets emptyInsets = new Insets(0, 0, 0, 0);
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 1.0;
        c.weighty = 0.0;
        listControlPanel.setLayout(gb);

        c.gridy = 0;
        c.insets = firstButtonInsets;
        rmTemplateButton = new JButton(LanroTo.resString("metatemplateeditor.rm_template"));
        rmTemplateButton.addActionListener(this);
        gb.setConstraints(rmTemplateButton, c);
        listControlPanel.add(rmTemplateButton);
        c.gridy = 1;
        c.insets = secondButtonInsets;
        moveUpButton = new JButton(LanroTo.resString("metatemplateeditor.move_up"));
        moveUpButton.addActionListener(this);
        gb.setConstraints(moveUpButton, c);
        listControlPanel.add(moveUpButton);
        c.gridy = 2;
        c.insets = firstButtonInsets;
        moveDownButton = new JButton(LanroTo.resString("metatemplateeditor.move_down"));
        moveDownButton.addActionListener(this);
        gb.setConstraints(moveDownButton, c);
        listControlPanel.add(moveDownButton);
        c.gridy = 3;
        c.insets = emptyInsets;
        // This last row takes every leftover pixel, both ways, so the buttons above stay at the
        // top.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        JPanel filler = new JPanel();
        gb.setConstraints(filler, c);
        listControlPanel.add(filler);
        return listControlPanel;

    }

    /**
     * Make a panel of process buttons.
     *
     * @return the panel to return.
     */
    private JPanel makeProcessPanel() {

        JPanel p = new JPanel();
        p.setLayout(new FlowLayout());
        p.setBorder(BorderFactory.
                createTitledBorder(LanroTo.
                resString("metatemplateeditor.process_border_title")));
        saveJobsButton = new JButton(LanroTo.resString("metatemplateeditor.save_jobs_button"));
        saveJobsButton.addActionListener(this);
        p.add(saveJobsButton);
        checkFilesButton = new JButton(LanroTo.resString("metatemplateeditor.check_files_button"));
        checkFilesButton.addActionListener(this);
        p.add(checkFilesButton);
        runTemplatesButton = new JButton(LanroTo.resString("metatemplateeditor.run_templates_button"));
        runTemplatesButton.addActionListener(this);
        p.add(runTemplatesButton);
        return p;

    }

    /*--------- End of Constructor and associated methods ---------*/

    /*--------- Other methods ---------*/

    /**
     * A function to return the JList to contain the templates.
     */
    private JList getTemplateList() {

        // Created lazily, so every caller shares one list, no matter which method asks first.
        if (templateList == null) {
            templateList = new JList();
            // Single selection is required: rename, remove and move work on one selected index or
            // value.
            templateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        return templateList;

    }

    /**
     * A function to update the window title bar to show the file we're
     * editing.
     */
    public void updateWindowTitle() {

        // Until the template has been saved or opened there is no file, so a placeholder name is
        // shown.
        String file = LanroTo.resString("lanroto.untitled_file_title");

        if (templateFile != null) {
            file = templateFile.getName();
        }
        this.setTitle(LanroTo.resString
                ("metatemplateeditor.window-title") + " - " + file);

    }

    /**
     * Start a new meta-template.
     */
    private void doNew() {

        // Only prompt when there are unsaved edits; Cancel (or a save that did not happen) aborts
        // the new template, while Yes and No both continue.
        if (hasChanged == true) {
            int status = promptSave(LanroTo.
                    resString("metatemplateeditor.new_template_save"));
            if (status == JOptionPane.CANCEL_OPTION) {
                return;
            }
        }
        // The file is cleared too, so a later Save asks for a new location instead of overwriting
        // the old file.
        mt = new MetaTemplate();
        templateFile = null;
        hasChanged = false;
        updateWindowTitle();
        refreshList();

    }

    /**
     * Open a meta-template file.
     */
    private void doOpen() {

        if (hasChanged == true) {
            int status = promptSave(LanroTo.
                    resString("metatemplateeditor.open_template_save"));
            if (status == JOptionPane.CANCEL_OPTION) {
                return;
            }
        }
        String dir = null;
        // TEMP_PATH holds the last directory used for template files; while it is still the
        // default, the chooser opens in its own default directory.
        if (settings.isDefault(SettingsManager.TEMP_PATH) == false) {
            dir = settings.getSetting(SettingsManager.TEMP_PATH);
        }
        JFileChooser chooser = new JFileChooser(dir);
        // Filter 21 is the one this editor also uses when saving meta-template files.
        chooser.setFileFilter(new JobFileFilter(21));
        int status = chooser.showOpenDialog(this);
        if (status == JFileChooser.APPROVE_OPTION) {
            File openFile = chooser.getSelectedFile();
            openMetaTemplate(openFile);
        }

    }

    /**
     * Open a Meta-Template file, with the file given.
     *
     * @param openFile the file to open.
     */
    private void openMetaTemplate(File openFile) {

        // A null result means the load failed; the editor then falls back to an empty, untitled
        // meta-template, not to the previous contents.
        MetaTemplate openTemplate = parser.loadMetaTemplate(openFile);
        if (openTemplate != null) {
            mt = openTemplate;
            templateFile = openFile;
        } else {
            mt = new MetaTemplate();
            templateFile = null;
        }
        // The change flag is cleared in both cases, because nothing in memory differs from disk
        // and an empty fallback has nothing to save.
        hasChanged = false;
        updateWindowTitle();
        refreshList();

    }

    /**
     * Save the meta-template, overwriting the current file.
     */
    private void doSave() {

        // With no file yet, Save behaves as Save As; doSaveAs() calls back here once a file has
        // been chosen.
        if (templateFile == null) {
            doSaveAs();
        } else {
            // A meta-template that could not be written stays changed.
            hasChanged = !parser.saveMetaTemplate(mt, templateFile);
            updateWindowTitle();
            // The list is refreshed because saving can change how entries are shown.
            refreshList();
        }

    }

    /**
     * Save the Meta-Template to a new file.
     */
    private void doSaveAs() {

        String dir = null;
        if (settings.isDefault(SettingsManager.TEMP_PATH) == false) {
            dir = settings.getSetting(SettingsManager.TEMP_PATH);
        }
        JFileChooser chooser = new JFileChooser(dir);
        chooser.setFileFilter(new JobFileFilter(21));
        int status = chooser.showSaveDialog(this);
        if (status == JFileChooser.APPROVE_OPTION) {
            templateFile = chooser.getSelectedFile();
            String extension = JobFileFilter.getExtension(templateFile);
            // A name typed without the "dmt" extension gets it appended, so "jobs" becomes
            // "jobs.dmt"; "a.txt" becomes "a.txt.dmt".
            if (extension == null || !extension.equals("dmt")) {
                templateFile = new File(templateFile.getAbsolutePath() +
                        "." + "dmt");
            }
            // The chosen directory is remembered only when no directory was stored yet; an
            // existing setting is never overwritten here.
            if (dir == null) {
                dir = templateFile.getParent();
                if (dir != null) {
                    settings.setSetting(SettingsManager.TEMP_PATH, dir);
                }
            }
            // templateFile is now set, so this call writes the file and does not return to Save
            // As.
            doSave();
        }

    }

    /**
     * Close the meta-template.
     */
    final void doClose() {

        // Cancel (or a save that did not happen) keeps the window open; Yes saves first, and both
        // Yes and No then hide the window.
        if (hasChanged == true) {
            int status = promptSave(LanroTo.
                    resString("metatemplateeditor.close_template_save"));
            if (status == JOptionPane.CANCEL_OPTION) {
                return;
            }
        }
        // The window is only hidden, not disposed, so its contents stay for the next time it is
        // shown.
        this.setVisible(false);

    }

    /**
     * Add a job template file to the list.
     */
    private void addFile() {

        String dir = null;
        if (settings.isDefault(SettingsManager.TEMP_PATH) == false) {
            dir = settings.getSetting(SettingsManager.TEMP_PATH);
        }
        JFileChooser chooser = new JFileChooser(dir);
        // Filter 20 selects single job template files, not meta-template files.
        chooser.setFileFilter(new JobFileFilter(20));
        int status = chooser.showOpenDialog(this);
        if (status == JFileChooser.APPROVE_OPTION) {
            File openFile = chooser.getSelectedFile();
            // A null template means the load failed; nothing is added and the change flag stays as
            // it was.
            JobTemplate newTemplate = parser.loadTemplate(openFile);
            if (newTemplate != null) {
                // A template with no name is named after its file, so every entry in the list has
                // a label to show.
                if (newTemplate.getName().equals("")) {
                    newTemplate.setName(JobFileFilter.getFileName(openFile));
                }
                mt.addTemplate(newTemplate);
                hasChanged = true;
                refreshList();
            }
        }

    }

    /**
     * Add the current job template to the list.
     */
    private void addCurrent() {

        // The main window's current template is added; with none open, nothing happens.
        JobTemplate jt = parent.getCurrentTemplate();
        if (jt != null) {
            // When the template comes from a saved file, it is renamed after that file; an unsaved
            // template keeps its own name.
            File f = parent.getCurrentFile();
            if (f != null) {
                jt.setName(JobFileFilter.getFileName(f));
            }
            // This adds the object returned by the main window, so later edits to that object show
            // up in this list too.
            mt.addTemplate(jt);
            hasChanged = true;
            refreshList();
        }

    }

    /**
     * Load a meta-template from disk.
     */
    public void loadMeta(File f) {

        // On a failed load, the current meta-template and its change flag are left as they were.
        MetaTemplate newMeta = parser.loadMetaTemplate(f);
        if (newMeta != null) {
            mt = newMeta;
            hasChanged = false;
            refreshList();
        }

    }

    /**
     * Edit the selected template.
     */
    private void editTemplate() {

        // The selected value is the JobTemplate itself, because refreshList() fills the JList with
        // the meta-template's entries.
        JobTemplate jt = (JobTemplate) getTemplateList().getSelectedValue();
        if (jt != null) {
            // The template opens in the main window, which is brought to the front so the user
            // sees it.
            parent.openTemplate(jt);
            parent.toFront();
        }

    }

    /**
     * Rename the selected template.
     */
    private void renameTemplate() {

        // Rename works by index because the JList and the meta-template list are kept in the same
        // order by refreshList().
        int index = getTemplateList().getSelectedIndex();
        if (index != -1) {
            JobTemplate jt = mt.getTemplate(index);
            String newName = JOptionPane.showInputDialog(this,
                    LanroTo.resString("metatemplateeditor.rename_prompt"), jt.getName());
            // A cancelled dialog (null), an empty name, or an unchanged name leaves the template
            // as it is and does not mark the meta-template changed.
            if (newName != null && newName.equals("") == false &&
                    newName.equals(jt.getName()) == false) {
                jt.setName(newName);
                hasChanged = true;
                refreshList();
            }
        }

    }

    /**
     * Remove the selected template.
     */
    private void removeTemplate() {

        JobTemplate jt = (JobTemplate) getTemplateList().getSelectedValue();
        if (jt != null) {
            // Removes the first equal entry in the meta-template, so duplicates of one template go
            // one click at a time.
            mt.removeTemplate(jt);
            hasChanged = true;
            refreshList();
        }

    }

    /**
     * Move a selected template up the list.
     */
    private void up() {

        int tempNum = getTemplateList().getSelectedIndex();
        // The top entry, or no selection, cannot move up.
        if (tempNum != -1 && tempNum != 0) {
            mt.swapTemplate(tempNum, tempNum - 1);
            // Refreshing resets the list contents, so the selection is set again afterwards to
            // follow the moved entry.
            refreshList();
            hasChanged = true;
            getTemplateList().setSelectedIndex(tempNum - 1);
        }

    }

    /**
     * Move a selected template down the list.
     */
    private void down() {

        int tempNum = getTemplateList().getSelectedIndex();
        // The last entry cannot move down; with 3 templates, an entry at index 2 stays where it
        // is.
        if (tempNum != -1 && tempNum != (mt.numTemplates() - 1)) {
            mt.swapTemplate(tempNum, tempNum + 1);
            refreshList();
            hasChanged = true;
            getTemplateList().setSelectedIndex(tempNum + 1);
        }

    }

    /**
     * Run this Meta-Template.
     */
    private void runMeta() {

        // The editor is hidden while the main window runs the templates, and shown again once that
        // call returns.
        this.setVisible(false);
        parent.runMetaTemplate(mt);
        this.setVisible(true);

    }

    /**
     * Save the job list produced by this meta-template.
     */
    private void saveJobs() {

        String dir = null;
        // JOBS_PATH holds the directory for job list files, separate from the template directory
        // in TEMP_PATH.
        if (settings.isDefault(SettingsManager.JOBS_PATH) == false) {
            dir = settings.getSetting(SettingsManager.JOBS_PATH);
        }
        JFileChooser chooser = new JFileChooser(dir);
        chooser.setFileFilter(new JobFileFilter(18));
        int status = chooser.showSaveDialog(this);
        if (status == JFileChooser.APPROVE_OPTION) {
            File jobsFile = chooser.getSelectedFile();
            String extension = JobFileFilter.getExtension(jobsFile);
            // The "jobs" extension is appended when missing, the same way Save As adds "dmt".
            if (extension == null || !extension.equals("jobs")) {
                jobsFile = new File(jobsFile.getAbsolutePath() +
                        "." + "jobs");
            }
            if (dir == null) {
                dir = jobsFile.getParent();
                if (dir != null) {
                    settings.setSetting(SettingsManager.JOBS_PATH, dir);
                }
            }
            // The job list is built from the current in-memory meta-template, including edits that
            // have not been saved.
            JobsGenerator jg = new JobsGenerator(parent);
            List jobsList = jg.generateJobList(mt);
            jg.save(jobsFile, jobsList);
        }

    }

    /**
     * Run a file check on this set of files.
     */
    private void fileCheck() {

        JobsGenerator jg = new JobsGenerator(this);
        List jobsList = jg.generateJobList(mt);
        // Only success is reported here; when the check fails, the messages are left to the
        // generator, which gets this window as its handler.
        if (jg.fileCheck(jobsList) == true) {
            displayMessage(LanroTo.resString("lanroto.file_check_ok"));
        }

    }

    /**
     * Refresh the list of templates shown in the panel on screen.
     */
    private void refreshList() {

        // The JList gets a snapshot array, so every change to the meta-template has to be followed
        // by another call here.
        getTemplateList().setListData(mt.getTemplateList().toArray());

    }

    /**
     * A function which prompts the user whether to save changes.
     */
    private int promptSave(String custom) {

        // The custom text is placed into the resource pattern, so the pattern's placeholder
        // decides where it appears.
        String message = MessageFormat.format(LanroTo.resString
                ("metatemplateeditor.save_prompt"), custom);

        int retVal = JOptionPane.showConfirmDialog(this, message,
                LanroTo.resString("metatemplateeditor.save_prompt_title"),
                JOptionPane.YES_NO_CANCEL_OPTION);
        // On Yes the save happens here before returning. A Save As cancelled from here, or a
        // closed prompt, returns CANCEL, so the caller keeps the changes.
        if (retVal == JOptionPane.YES_OPTION) {
            doSave();
        }
        if (retVal == JOptionPane.CLOSED_OPTION
                || hasChanged && retVal == JOptionPane.YES_OPTION) {
            retVal = JOptionPane.CANCEL_OPTION;
        }
        return retVal;

    }

    /*--------- End of other methods ---------*/

    /*--------- MessageHandler implementation ---------*/

    /**
     * Display an error message.
     *
     * @param message a String containing the message.
     */
    public void displayError(String message) {

        // An internal dialog is shown inside this frame's content pane, not as a separate
        // top-level window.
        JOptionPane.showInternalMessageDialog(getContentPane(), message,
                LanroTo.resString("lanroto.error_message_title"),
                JOptionPane.ERROR_MESSAGE);

    }

    /**
     * Display an information message.
     *
     * @param message a String containing the message.
     */
    public void displayMessage(String message) {

        JOptionPane.showInternalMessageDialog(getContentPane(), message,
                LanroTo.resString("lanroto.info_message_title"),
                JOptionPane.INFORMATION_MESSAGE);

    }

    /*--------- End of MessageHandler implementation ---------*/

    /*--------- ActionListener implementation ---------*/

    /**
     * Handle menu and button events.
     */
    public void actionPerformed(ActionEvent e) {

        Object source = e.getSource();
        // The source is matched against each stored component; an event from any other source is
        // ignored.
        if (source.equals(newItem)) {
            doNew();
        } else if (source.equals(openItem)) {
            doOpen();
        } else if (source.equals(saveItem)) {
            doSave();
        } else if (source.equals(saveAsItem)) {
            doSaveAs();
        } else if (source.equals(closeItem)) {
            doClose();
        } else if (source.equals(helpItem)) {
            parent.getHelpSystem().loadPage(HELP_PAGE);
        } else if  (source.equals(addFileButton)) {
            addFile();
        } else if (source.equals(addCurrentButton)) {
            addCurrent();
        } else if (source.equals(editTemplateButton)) {
            editTemplate();
        } else if (source.equals(renameTemplateButton)) {
            renameTemplate();
        } else if (source.equals(rmTemplateButton)) {
            removeTemplate();
        } else if (source.equals(moveUpButton)) {
            up();
        } else if (source.equals(moveDownButton)) {
            down();
        } else if (source.equals(saveJobsButton)) {
            saveJobs();
        } else if (source.equals(checkFilesButton)) {
            fileCheck();
        } else if (source.equals(runTemplatesButton)) {
            runMeta();
        }

    }

    /*--------- End of ActionListener implementation ---------*/

    /*--------- Variables ---------*/

    /**
     * The JList which will hold all the JobTemplate objects.
     */
    private JList templateList = null;

    /**
     * The Meta-Template that we are editing currently.
     */
    private MetaTemplate mt;

    /**
     * A File which is the Meta-Template on disk.
     */
    private File templateFile;

    /**
     * A LanroTo object to use for things like getting current file path.
     */
    private LanroTo parent;

    /**
     * A SettingsManager object for the user settings.
     */
    private SettingsManager settings;

    /**
     * A TemplateIO class to parse and save the file.
     */
    private TemplateIO parser;

    /**
     * A menu item for the "new" command.
     */
    private JMenuItem newItem;

    /**
     * A menu item for the "open" command.
     */
    private JMenuItem openItem;

    /**
     * A menu item for the "save" command.
     */
    private JMenuItem saveItem;

    /**
     * A menu item for the "save as" command.
     */
    private JMenuItem saveAsItem;

    /**
     * A menu item for the "close" command.
     */
    private JMenuItem closeItem;

    /**
     * A menu item for the "help" command.
     */
    private JMenuItem helpItem;

    /**
     * A button for adding a file to the list.
     */
    private JButton addFileButton;

    /**
     * A button for adding the current file to the list.
     */
    private JButton addCurrentButton;

    /**
     * A button for taking the current template in the list and editing it.
     */
    private JButton editTemplateButton;

    /**
     * A button for renaming a template.
     */
    private JButton renameTemplateButton;

    /**
     * A button for removing a template from the list.
     */
    private JButton rmTemplateButton;

    /**
     * A button for moving the current template up the list.
     */
    private JButton moveUpButton;

    /**
     * A button for moving the current template down the list.
     */
    private JButton moveDownButton;

    /**
     * A button for saving all the jobs produced by the meta-template to a
     * .jobs file.
     */
    private JButton saveJobsButton;

    /**
     * A button for checking that all the files and templates for the
     * meta-template exist.
     */
    private JButton checkFilesButton;

    /**
     * A button for running the meta-template.
     */
    private JButton runTemplatesButton;

    /**
     * a flag to tell whether the list has changed, and we should prompt to
     * save or not.
     */
    boolean hasChanged;

    /**
     * The name of the HTML file which contains our help.
     */
    private static final String HELP_PAGE = "metatemplate.html";

    /*--------- End of variables ---------*/

}
