package net.sourceforge.lanroto;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

/**
 * Main window and entry point to the program.
 */
public class LanroTo extends JFrame implements ActionListener, MessageHandler
{
	//ID constants for actions
	private final int ADD_ACTION = 1, RM_ACTION = 2, UP_ACTION = 3,
		DOWN_ACTION = 4, CONF_ACTION = 5, SAVEJ_ACTION = 6, CHECKF_ACTION = 7,
		RUN_ACTION = 8, NEW_ACTION = 9, OPEN_ACTION = 10, APPEND_ACTION = 11,
		SAVE_ACTION = 12, SAVEAS_ACTION = 13, EXIT_ACTION = 14,
		SETTINGS_ACTION = 15, HELP_ACTION = 16, ABOUT_ACTION = 17,
		KILL_ACTION = 18, LAUNCHER_ACTION = 19, BULK_ACTION = 20,
		META_EDIT_ACTION = 21, RUN_META_ACTION = 22;
	
	//hashmap used for performing actions based on action commands
	private HashMap actionTable;
	
	//key components to access, either directly or indirectly
	private JList jobList;
	private JobTemplate jt;
	private JButton processButton;
	private JLabel bulkTypeLabel;
	//file pointer for currently opened template, null if no template loaded
	private File templateFile;
	//dirty flag
	private boolean templateChanged;
	
	//user pref. settings
	public SettingsManager settings;
	
	//other important GUI components
	private ExecutionManager execMan;
	private TemplateIO templateIO;
	private MetaTemplateEditor metaEditor = null;
	private HelpSystem help;
	
	//object accessing strings in the resource bundle
	private static ResourceBundle resources;
	//resource bundle of available themes
	private static ResourceBundle themes;
	
	//version string, as used on the about dialog
	public static String version;
	/** Current template format version. */
	public static String templateFormat;
	/** Current meta template format version. */
	public static String metaTemplateFormat;
	
	//icon for the main window
	public static Image windowIcon = null;
	
	/** Flag for whether command-line functions have been used. */
	public boolean commandRun = false;
	
	/** Flag indicating whether the application was started through Java WebStart.*/
	public static boolean isWebstart = false;
	
	public LanroTo()
	{
		//get the resource bundle for our language
		try
		{
			// Strings are loaded first because every later UI step goes through resString. Without
			// this bundle the program cannot build its UI, so it exits.
			resources = ResourceBundle.getBundle("net.sourceforge.lanroto.resources.lanroto-strings");
		}
		catch(MissingResourceException e)
		{
			JOptionPane.showMessageDialog(null, "LanroTo strings file missing.\nThis shouldn't happen but it has.\nTry reinstalling LanroTo.\n" + e.getLocalizedMessage(), "LanroTo Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		
		//load version string
		try
		{
			ResourceBundle versionBundle = ResourceBundle.getBundle("net.sourceforge.lanroto.resources.version");
			version = versionBundle.getString("lanroto.version");
			templateFormat = versionBundle.getString("template.format");
			metaTemplateFormat = versionBundle.getString("meta-template.format");
		}
		catch(MissingResourceException e)
		{
			// A missing version bundle is not fatal; "?.?" is shown wherever the version or format
			// strings are used.
			version = "?.?";
			templateFormat = "?.?";
			metaTemplateFormat = "?.?";
		}
		
		//load available themes
		try
		{
			themes = ResourceBundle.getBundle("net.sourceforge.lanroto.resources.lanroto-themes");
		}
		catch(MissingResourceException e)
		{
			// A null themes bundle disables both the startup look-and-feel switch and the Themes
			// menu.
			themes = null;
		}
		
		//determine if we're started by Web Start
		String launchType = System.getProperty("lanroto.start-type");
		// Only the exact value "webstart" counts. This flag hides the launcher menu item, so it
		// must be set before makeMenuBar runs.
		isWebstart = launchType != null && launchType.equals("webstart");
		
		//set up settings manager
		settings = new SettingsManager(this);
		
		jt = new JobTemplate();
		//no file set yet
		templateFile = null;
		templateChanged = false;
		
		//set look and feel
		if(themes != null)
		{
			String plafName;
			//get user selected theme if it exists
			if(!settings.isDefault(SettingsManager.LOOK_N_FEEL))
				plafName = settings.getSetting(SettingsManager.LOOK_N_FEEL);
			else
				plafName = themes.getString("Default");
			
			try
			{
				UIManager.setLookAndFeel(plafName);
				// A failure to apply the stored look and feel is ignored, and the window keeps its
				// current one.
				SwingUtilities.updateComponentTreeUI(this);
			}
			catch(Exception e) {}
		}
		
		//set up main window icon
		URL iconURL = getClass().getResource("resources/dubicon.gif");
		// A missing icon resource leaves windowIcon null, and the frame keeps the platform default
		// icon.
		if(iconURL != null) windowIcon = new ImageIcon(iconURL).getImage();
		
		//set up window titlebar and icon
		setTitle(resString("lanroto.window_title"));
		if(windowIcon != null) setIconImage(windowIcon);
		
		//set up execution manager
		execMan = new ExecutionManager(this, settings);
		
		//setup template IO
		templateIO = new TemplateIO(this);
		
		//setup help windows system
		help = new HelpSystem(this);
		
		//set window title to correct initial value
		updateWindowTitle();
		
		//set up menu and content panes
		JPanel content = new JPanel();
		content.setLayout(new BorderLayout(5,5));
		content.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		JMenuBar menuBar = makeMenuBar();
		setJMenuBar(menuBar);
		
		JPanel jobListPanel = makeJobListPanel();
		content.add(jobListPanel, BorderLayout.CENTER);
		JPanel bottomPanel = makeBottomPanel();
		content.add(bottomPanel,BorderLayout.SOUTH);
		
		// This must follow makeBottomPanel, which creates bulkTypeLabel.
		updateBulkTypeLabel();
		
		//window quit handler; the frame itself does nothing on close
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new LanroToClosure(this));
		
		//finish configuring interface
		setContentPane(content);
		pack();
		
		//setup internal actions table
		actionTable = setupActionTable();
		
		// Centring after pack() means the final window size is known. setVisible follows, so the
		// window never appears at its default position first.
		setLocationRelativeTo(null);	//center on screen
		setVisible(true);
		
		//check java version at this point, as if it's non-conforming, things may
		//actually still work.
		checkJavaVersion();
	}
	
	/** Gets a string from the resource bundle. */
	public static String resString(String key)
	{
		//display string indicating missing string
		String value = "!" + key + "!";
		try
		{
			value = resources.getString(key);
		}
		catch(MissingResourceException e) {}	//ignore, use dummy string
		
		return value;
	}
	
	/** Gets the help system. */
	public HelpSystem getHelpSystem()
	{
		return help;
	}
	
	private JMenuBar makeMenuBar()
	{
		JMenuBar bar = new JMenuBar();
		
		//file menu
		JMenu fileMenu = new JMenu(resString("lanroto.file_menu_label"));
		JMenuItem newItem = new JMenuItem(resString("lanroto.menu_new_label"));
		newItem.addActionListener(this);
		fileMenu.add(newItem);
		JMenuItem openItem = new JMenuItem(resString("lanroto.menu_open_label"));
		openItem.addActionListener(this);
		fileMenu.add(openItem);
		JMenuItem appendItem = new JMenuItem(resString("lanroto.menu_append_label"));
		appendItem.addActionListener(this);
		fileMenu.add(appendItem);
		JMenuItem saveItem = new JMenuItem(resString("lanroto.menu_save_label"));
		saveItem.addActionListener(this);
		fileMenu.add(saveItem);
		JMenuItem saveAsItem = new JMenuItem(resString("lanroto.menu_saveas_label"));
		saveAsItem.addActionListener(this);
		fileMenu.add(saveAsItem);
		if(!isWebstart)
		{
			// only show when not started by Web Start
			fileMenu.add(new JSeparator());
			JMenuItem launcherItem = new JMenuItem(resString("lanroto.menu_lanuncher_label"));
			launcherItem.addActionListener(this);
			fileMenu.add(launcherItem);
		}
		fileMenu.add(new JSeparator());
		JMenuItem exitItem = new JMenuItem(resString("lanroto.menu_exit_label"));
		exitItem.addActionListener(this);
		fileMenu.add(exitItem);
		bar.add(fileMenu);
		
		//meta template menu
		JMenu metaMenu = new JMenu(resString("lanroto.meta_menu_label"));
		JMenuItem metaEditorItem = new JMenuItem(resString("lanroto.menu_meta_editor"));
		metaEditorItem.addActionListener(this);
		metaMenu.add(metaEditorItem);
		JMenuItem runMetaItem = new JMenuItem(resString("lanroto.menu_run_meta"));
		runMetaItem.addActionListener(this);
		metaMenu.add(runMetaItem);
		bar.add(metaMenu);
		
		//options menu
		JMenu optionsMenu = new JMenu(resString("lanroto.options_menu_label"));
		
		if(themes != null)
		{
			JMenu themeMenu = new JMenu(resString("lanroto.themes_menu_label"));
			ButtonGroup themeGroup = new ButtonGroup();
			String plafName;
			//get user selected theme if it exists
			if(!settings.isDefault(SettingsManager.LOOK_N_FEEL))
				plafName = settings.getSetting(SettingsManager.LOOK_N_FEEL);
			else
				plafName = themes.getString("Default");
			Enumeration keys = themes.getKeys();
			while(keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				// The themes bundle mixes three kinds of entry: theme keys, the "Default" entry,
				// and the "Colors." color-set entries used by Metal themes. Only theme keys become
				// menu items.
				if(!key.equals("Default") && !key.startsWith("Colors."))
				{
					JRadioButtonMenuItem option = new JRadioButtonMenuItem(resString("lanroto.menu_themes_" + key));
					//if theme is selected, display as active
					if(plafName.equals(themes.getString(key)))
						option.setSelected(true);
					
					//code for actionPerformed to recognize ourselves
					option.setActionCommand("Theme:" + key);
					option.addActionListener(this);
					themeGroup.add(option);
					themeMenu.add(option);
				}
			}
			optionsMenu.add(themeMenu);
		}
		
		JMenuItem settItem = new JMenuItem(resString("lanroto.menu_settings_label"));
		settItem.addActionListener(this);
		optionsMenu.add(settItem);
		bar.add(optionsMenu);
		
		//help menu
		JMenu helpMenu = new JMenu(resString("lanroto.help_menu_label"));
		JMenuItem helpItem = new JMenuItem(resString("lanroto.menu_help_label"));
		helpItem.addActionListener(this);
		helpMenu.add(helpItem);
		helpMenu.add(new JSeparator());
		JMenuItem aboutItem = new JMenuItem(MessageFormat.format(resString("lanroto.menu_about_label"), version));
		aboutItem.setActionCommand(resString("lanroto.menu_about_action"));
		aboutItem.addActionListener(this);
		helpMenu.add(aboutItem);
		bar.add(helpMenu);
		
		return bar;
	}
	
	private JPanel makeJobListPanel()
	{
		JPanel jlp = new JPanel();
		jlp.setLayout(new BorderLayout(10,10));
		jlp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), resString("lanroto.list_border_title")),BorderFactory.createEmptyBorder(5,5,5,5)));
		
		jobList = new JList(jt.getJobList().toArray());
		jobList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scrollPane = new JScrollPane(jobList);
		
		JPanel jobListControlPanel = makeJobListControlPanel();
		
		jlp.add(scrollPane, BorderLayout.CENTER);
		jlp.add(jobListControlPanel, BorderLayout.EAST);
		
		return jlp;
	}
	
	private JPanel makeJobListControlPanel()
	{
		JPanel jlcp = new JPanel();
		
		Insets firstButtonInsets = new Insets(0,0,0,5);
		Insets secondButtonInsets = new Insets(5,0,20,5);
		Insets emptyInsets = new Insets(0,0,0,0);
		
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.weightx = 1.0;
		c.weighty = 0.0;
		
		jlcp.setLayout(gb);
		
		c.gridy = 0;
		c.insets = firstButtonInsets;
		JButton addButton = new JButton(resString("lanroto.add_button_label"));
		addButton.addActionListener(this);
		gb.setConstraints(addButton,c);
		jlcp.add(addButton);
		
		c.gridy = 1;
		c.insets = secondButtonInsets;
		JButton removeButton = new JButton(resString("lanroto.rm_button_label"));
		removeButton.addActionListener(this);
		gb.setConstraints(removeButton,c);
		jlcp.add(removeButton);
		
		c.gridy = 2;
		c.insets = firstButtonInsets;
		JButton upButton = new JButton(resString("lanroto.up_button_label"));
		upButton.addActionListener(this);
		gb.setConstraints(upButton,c);
		jlcp.add(upButton);
		
		c.gridy = 3;
		c.insets = secondButtonInsets;
		JButton downButton = new JButton(resString("lanroto.down_button_label"));
		downButton.addActionListener(this);
		gb.setConstraints(downButton,c);
		jlcp.add(downButton);
		
		c.gridy = 4;
		c.insets = firstButtonInsets;
		JButton configButton = new JButton(resString("lanroto.conf_button_label"));
		configButton.addActionListener(this);
		gb.setConstraints(configButton,c);
		jlcp.add(configButton);
		
		//empty panel filling the remaining space below the buttons
		c.gridy = 5;
		c.insets = emptyInsets;
		// Only this filler takes the extra vertical space, which keeps the buttons packed at the
		// top.
		c.weighty = 1.0;
		JPanel empty = new JPanel();
		gb.setConstraints(empty,c);
		jlcp.add(empty);
		
		return jlcp;
	}
	
	private JPanel makeBottomPanel()
	{
		JPanel bp = new JPanel();
		//setup layout
		bp.setLayout(new BorderLayout(5,5));
		
		JPanel bulkPanel = makeBulkPanel();
		JPanel jobControlPanel = makeJobControlPanel();
		
		bp.add(bulkPanel, BorderLayout.WEST);
		bp.add(jobControlPanel, BorderLayout.EAST);
		
		return bp;
	}
	
	private JPanel makeBulkPanel()
	{
		JPanel bp = new JPanel();
		//setup layout
		bp.setLayout(new BorderLayout(0,2));
		bp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), resString("lanroto.bulk_border_title")),BorderFactory.createEmptyBorder(0,5,2,5)));
		
		bulkTypeLabel = new JLabel(MessageFormat.format(resString("lanroto.bulk_type_label"),""));
		bulkTypeLabel.setFont(new Font("Default", Font.PLAIN, 11));
		
		bp.add(bulkTypeLabel, BorderLayout.NORTH);
		
		JButton bulkSettings = new JButton(resString("lanroto.bulk_configuration"));
		bulkSettings.addActionListener(this);
		bp.add(bulkSettings, BorderLayout.SOUTH);
		
		return bp;
	}
	
	private JPanel makeJobControlPanel()
	{
		JPanel jcp = new JPanel();
		//setup layout
		jcp.setLayout(new GridLayout(1,3, 5,5));
		jcp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), resString("lanroto.process_border_title")),BorderFactory.createEmptyBorder(10,5,10,5)));
		
		JButton saveButton = new JButton(resString("lanroto.save_button_label"));
		saveButton.addActionListener(this);
		jcp.add(saveButton);
		
		JButton checkButton = new JButton(resString("lanroto.check_button_label"));
		checkButton.addActionListener(this);
		jcp.add(checkButton);
		
		processButton = new JButton(resString("lanroto.run_button_label"));
		processButton.addActionListener(this);
		jcp.add(processButton);
		
		return jcp;
	}
	
	public void checkJavaVersion()
	{
		//version checking
		String javaVersion = System.getProperty("java.version");
		
		// Java lexical comparison works in this case so long as we
		// stick to Java version 1 components.
		if(javaVersion.compareTo(resString("lanroto.java_version_min")) < 0)
		{
			displayError(MessageFormat.format(resString("lanroto.error.java_edit"), resString("lanroto.java_version_min"), javaVersion));
			System.exit(1);
		}
	}
	
	/** Displays an error message, with a red cross icon. */
	public void displayError(String message)
	{
		// An internal dialog is drawn inside the given content pane rather than as a separate
		// top-level window.
		JOptionPane.showInternalMessageDialog(getContentPane(), message, resString("lanroto.error_message_title"), JOptionPane.ERROR_MESSAGE);
	}
	
	/** Displays a standard message, with a dialog icon. */
	public void displayMessage(String message)
	{
		JOptionPane.showInternalMessageDialog(getContentPane(), message, resString("lanroto.info_message_title"), JOptionPane.INFORMATION_MESSAGE);
	}
	
	public void updateWindowTitle()
	{
		String running = "";
		String file = resString("lanroto.untitled_file_title");
		
		if(execMan.processRunning()) running = resString("lanroto.running_title");
		if(templateFile != null) file = templateFile.getName();
		
		setTitle(resString("lanroto.window_title") + " - " + file + running);
	}
	
	public void updateBulkTypeLabel()
	{
		String type = "";
		// Bulk types 0 to 3 map to labels. Any other value leaves the type text empty.
		switch(jt.getBulkType())
		{
			case 0:
				type = resString("lanroto.bulk_type_none");
				break;
			case 1:
				type = resString("lanroto.bulk_type_selection");
				break;
			case 2:
				type = resString("lanroto.bulk_type_wildcard");
				break;
			case 3:
				type = resString("lanroto.bulk_type_number");
				break;
		}
		// pack() follows because the label width changes with the bulk type text.
		bulkTypeLabel.setText(MessageFormat.format(resString("lanroto.bulk_type_label"), type));
		pack();
	}
	
	/** Switches theme to the theme with the given key. */
	public void changeTheme(String key)
	{
		String lnfName = "Unknown";
		try
		{
			lnfName = themes.getString(key);
			Class lnfClass = Class.forName(lnfName);
			LookAndFeel lnf = (LookAndFeel) lnfClass.newInstance();
			
			//check to see whether we need to load theme color set (Metal look and feel)
			if(lnf instanceof MetalLookAndFeel)
			{
				// Metal themes also need a color set, stored under "Colors." plus the same key.
				String colorsName = themes.getString("Colors." + key);
				Class colorsClass = Class.forName(colorsName);
				MetalLookAndFeel.setCurrentTheme((MetalTheme) colorsClass.newInstance());
			}
			
			//set themes on all windows. (main window, execution manager, 
			//help window, meta template editor)
			UIManager.setLookAndFeel(lnf);
			SwingUtilities.updateComponentTreeUI(this);
			pack();
			SwingUtilities.updateComponentTreeUI(execMan);
			execMan.pack();
			help.updateUI();
			if(metaEditor != null)
			{
				SwingUtilities.updateComponentTreeUI(metaEditor);
				metaEditor.pack();
			}
			
			//remember the theme
			settings.setSetting(SettingsManager.LOOK_N_FEEL, lnfName);
		}
		catch(Exception e)
		{
			displayError(MessageFormat.format(resString("lanroto.error.theme"), key, lnfName, e.getMessage()));
		}
	}
	
	/** Refreshes list display. */
	private void refreshList()
	{
		//this is the only way I could find to get a JList to refresh itself :P
		jobList.setListData(jt.getJobList().toArray());
	}
	
	/** Switches button labels on Run/Kill button */
	public void switchProcessButton()
	{
		// Button state is read back from the label text itself. Run/Kill toggling depends on this
		// comparison, which works only while both resource strings differ.
		if(processButton.getText().equals(resString("lanroto.run_button_label")))
			processButton.setText(resString("lanroto.kill_button_label"));
		else
			processButton.setText(resString("lanroto.run_button_label"));
	}
	
	/** Prompt to save template. 
	 *
	 *  @param custom Custom text to insert into save prompt message.
	 *  @return JOptionPane.YES_OPTION, JOptionPane.NO_OPTION, or
	 *          JOptionPane.CANCEL_OPTION. */
	private int promptSave(String custom)
	{
		String message = MessageFormat.format(resString("lanroto.save_prompt"), custom);
		int retVal = JOptionPane.showConfirmDialog(this, message, resString("lanroto.save_prompt_title"), JOptionPane.YES_NO_CANCEL_OPTION);
		// On Yes the save happens before returning. A Save As cancelled from here, or a closed
		// prompt, returns CANCEL, so the caller keeps the changes.
		if(retVal == JOptionPane.YES_OPTION)
			doSave();
		if(retVal == JOptionPane.CLOSED_OPTION || templateChanged && retVal == JOptionPane.YES_OPTION)
			retVal = JOptionPane.CANCEL_OPTION;
		return retVal;
	}
	
	/** Gets the current Job Template. */
	public JobTemplate getCurrentTemplate()
	{
		return jt;
	}
	
	/** Gets the current job file. */
	public File getCurrentFile()
	{
		return templateFile;
	}
	
	private HashMap setupActionTable()
	{
		HashMap at = new HashMap();
		
		// Keys must match the action commands the components report, which default to their
		// labels. Each key here must use the same resource key as the component that fires it, or
		// that component's clicks are silently ignored.
		at.put(resString("lanroto.add_button_label"), new Integer(ADD_ACTION));
		at.put(resString("lanroto.rm_button_label"), new Integer(RM_ACTION));
		at.put(resString("lanroto.up_button_label"), new Integer(UP_ACTION));
		at.put(resString("lanroto.down_button_label"), new Integer(DOWN_ACTION));
		at.put(resString("lanroto.conf_button_label"), new Integer(CONF_ACTION));
		at.put(resString("lanroto.save_button_label"), new Integer(SAVEJ_ACTION));
		at.put(resString("lanroto.check_button_label"), new Integer(CHECKF_ACTION));
		at.put(resString("lanroto.run_button_label"), new Integer(RUN_ACTION));
		at.put(resString("lanroto.menu_new_label"), new Integer(NEW_ACTION));
		at.put(resString("lanroto.menu_open_label"), new Integer(OPEN_ACTION));
		at.put(resString("lanroto.menu_append_label"), new Integer(APPEND_ACTION));
		at.put(resString("lanroto.menu_save_label"), new Integer(SAVE_ACTION));
		at.put(resString("lanroto.menu_saveas_label"), new Integer(SAVEAS_ACTION));
		at.put(resString("lanroto.menu_exit_label"), new Integer(EXIT_ACTION));
		at.put(resString("lanroto.menu_settings_label"), new Integer(SETTINGS_ACTION));
		at.put(resString("lanroto.menu_help_label"), new Integer(HELP_ACTION));
		// The About item's label has the version formatted into it, so it gets a fixed action
		// command from its own resource key, and that key is what is mapped here.
		at.put(resString("lanroto.menu_about_action"), new Integer(ABOUT_ACTION));
		// The Run/Kill button changes its label at runtime, so both labels need entries for the
		// one button to dispatch correctly in either state.
		at.put(resString("lanroto.kill_button_label"), new Integer(KILL_ACTION));
		at.put(resString("lanroto.menu_lanuncher_label"), new Integer(LAUNCHER_ACTION));
		at.put(resString("lanroto.bulk_configuration"), new Integer(BULK_ACTION));
		at.put(resString("lanroto.menu_meta_editor"), new Integer(META_EDIT_ACTION));
		at.put(resString("lanroto.menu_run_meta"), new Integer(RUN_META_ACTION));
		
		return at;
	}
	
	private void doNew()
	{
		if(templateChanged)
		{
			int status = promptSave(resString("lanroto.new_template_save"));
			// Cancel, a closed prompt or a cancelled save aborts.
			if(status == JOptionPane.CANCEL_OPTION) return;
		}
		
		//create new job template and update relevant displays
		jt = new JobTemplate();
		templateFile = null;
		templateChanged = false;
		updateWindowTitle();
		updateBulkTypeLabel();
		refreshList();
	}
	
	private void doOpen()
	{
		if(templateChanged)
		{
			int status = promptSave(resString("lanroto.open_template_save"));
			if(status == JOptionPane.CANCEL_OPTION) return;
		}
		
		//template file format is 20
		String dir = null;
		if(!settings.isDefault(SettingsManager.TEMP_PATH)) dir = settings.getSetting(SettingsManager.TEMP_PATH);
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setFileFilter(new JobFileFilter(20));
		int status = chooser.showOpenDialog(this);
		if(status == JFileChooser.APPROVE_OPTION)
		{
			File openFile = chooser.getSelectedFile();
			openTemplate(openFile);
		}
	}
	
	/** Opens the given template file. */
	private void openTemplate(File openFile)
	{
		// A failed load resets to an empty untitled template instead of keeping the previous one,
		// and clears the dirty flag.
		JobTemplate openTemplate = templateIO.loadTemplate(openFile);
		if(openTemplate != null)
		{
			jt = openTemplate;
			templateFile = openFile;
		}
		else
		{
			jt = new JobTemplate();
			templateFile = null;
		}
		templateChanged = false;
		updateWindowTitle();
		updateBulkTypeLabel();
		refreshList();
	}
	
	/** Open the given job template. */
	public void openTemplate(JobTemplate openTemplate)
	{
		jt = openTemplate;
		templateFile = null;
		templateChanged = false;
		updateWindowTitle();
		updateBulkTypeLabel();
		refreshList();
	}
	
	private void doAppend()
	{
		String dir = null;
		if(!settings.isDefault(SettingsManager.TEMP_PATH)) dir = settings.getSetting(SettingsManager.TEMP_PATH);
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setFileFilter(new JobFileFilter(20));
		int status = chooser.showOpenDialog(this);
		if(status == JFileChooser.APPROVE_OPTION)
		{
			File openFile = chooser.getSelectedFile();
			JobTemplate openTemplate = templateIO.loadTemplate(openFile);
			
			if(openTemplate != null)
			{
				// Appending marks the template dirty but keeps the current file, so a later save
				// writes the merged result there.
				jt.appendTemplate(openTemplate);
				templateChanged = true;
				refreshList();
			}
		}
	}
	
	private void doSave()
	{
		if(templateFile == null)
		{
			doSaveAs();
		}
		else
		{
			// A template that could not be written stays changed.
			templateChanged = !templateIO.saveTemplate(jt,templateFile);
			updateWindowTitle();
			refreshList();
		}
	}
	
	private void doSaveAs()
	{
		String dir = null;
		if(!settings.isDefault(SettingsManager.TEMP_PATH)) dir = settings.getSetting(SettingsManager.TEMP_PATH);
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setFileFilter(new JobFileFilter(20));
		int status = chooser.showSaveDialog(this);
		
		if(status == JFileChooser.APPROVE_OPTION)
		{
			templateFile = chooser.getSelectedFile();
			String extension = JobFileFilter.getExtension(templateFile);
			// Any extension other than "djt" gets ".djt" appended, e.g. "jobs.txt" becomes
			// "jobs.txt.djt".
			if(extension == null || !extension.equals("djt"))
			{
				templateFile = new File(templateFile.getAbsolutePath() + "." + "djt");
			}
			
			// The chosen directory is remembered only if no template directory was
			// already set.
			if(dir == null)
			{
				dir = templateFile.getParent();
				if(dir != null) settings.setSetting(SettingsManager.TEMP_PATH, dir);
			}

			// templateFile is now set, so doSave takes the direct-save branch instead of looping
			// back here.
			doSave();
		}
	}
	
	private void doCreateLauncher()
	{
		//Launcher generation code
		String templateName = "";
		if(templateFile != null)
		{
			try
			{
				templateName = templateFile.getCanonicalPath();
			}
			catch(IOException ioe) {}
		}
		new LauncherWizard(this, settings, templateName).setVisible(true);
	}
	
	private void doBulkSettings()
	{
		BulkSettingsDialog bsd = new BulkSettingsDialog(this, settings);
		// A null return means the dialog was cancelled. A returned template is a change.
		JobTemplate temp = bsd.setSettings(jt);
		//if cancel wasn't clicked then we got something back
		if(temp != null)
		{
			jt = temp;
			templateChanged = true;
			updateBulkTypeLabel();
		}
	}
	
	/** Exit function that checks template and process status.	*/
	final void doExit()
	{
		if(templateChanged)
		{
			int status = promptSave(resString("lanroto.exit_template_save"));
			if(status == JOptionPane.CANCEL_OPTION) return;
		}
		
		if(execMan.processRunning())
		{
			if(!doKill(resString("lanroto.exit_kill_prompt")))
				return;
		}
		
		//termination code
		settings.save();
		
		System.exit(0);
	}
	
	private void doOpenMetaEdit()
	{
		if(metaEditor == null)
			metaEditor = new MetaTemplateEditor(this, settings);
		metaEditor.setVisible(true);
	}
	
	private void doRunMeta()
	{
		//meta template file format is 21
		String dir = null;
		if(!settings.isDefault(SettingsManager.TEMP_PATH)) dir = settings.getSetting(SettingsManager.TEMP_PATH);
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setFileFilter(new JobFileFilter(21));
		int status = chooser.showOpenDialog(this);
		if(status == JFileChooser.APPROVE_OPTION)
		{
			File openFile = chooser.getSelectedFile();
			MetaTemplate mt = templateIO.loadMetaTemplate(openFile);
			
			if(mt != null)
			{
				runMetaTemplate(mt);
			}
		}
	}
	
	private void doEditSettings()
	{
		//launch settings dialog
		new SettingsEditDialog(this, resString("lanroto.settings_edit_title"), true, settings);
	}
	
	private void doHelp()
	{
		help.loadPage("index.html");
	}
	
	private void doAbout()
	{
		help.loadPage("about.html");
	}
	
	private void doAdd()
	{
		Job job = new Job();
		JobEditDialog edit = new JobEditDialog(this, resString("lanroto.add_job_title"), true, job, settings);
		// A null job from the dialog means it was cancelled, and nothing is added.
		job = edit.getJob();
		if(job != null)
		{
			jt.addJob(job);
			templateChanged = true;
			refreshList();
		}
	}
	
	private void doRm()
	{
		int jobNum = jobList.getSelectedIndex();
		if(jobNum != -1)
		{
			jt.removeJob(jobNum);
			templateChanged = true;
			refreshList();
		}
	}
	
	private void doUp()
	{
		int jobNum = jobList.getSelectedIndex();
		if(jobNum != -1)
		{
			if(jobNum != 0)
			{
				// Swapping works by index, so the selection is restored after refreshList, which
				// otherwise clears it.
				jt.swapJob(jobNum, jobNum-1);
				refreshList();
				templateChanged = true;
				jobList.setSelectedIndex(jobNum-1);
			}
		}
	}
	
	private void doDown()
	{
		int jobNum = jobList.getSelectedIndex();
		if(jobNum != -1)
		{
			// The last job cannot move down. Bounds come from numJobs, which matches the list's
			// contents.
			if(jobNum != (jt.numJobs()-1))
			{
				jt.swapJob(jobNum, jobNum+1);
				refreshList();
				templateChanged = true;
				jobList.setSelectedIndex(jobNum+1);
			}
		}
	}
	
	private void doConf()
	{
		int jobNum = jobList.getSelectedIndex();
		if(jobNum != -1)
		{
			Job job = jt.getJob(jobNum);
			JobEditDialog edit = new JobEditDialog(this, resString("lanroto.edit_job_title"), true, job, settings);
			job = edit.getJob();
			if(job != null)
			{
				jt.replaceJob(job, jobNum);
				templateChanged = true;
				refreshList();
			}
		}
	}
	
	private void doSaveJobs()
	{
		//jobs file format is 18
		int bulkNum = -1;
		String dir = null;
		if(!settings.isDefault(SettingsManager.JOBS_PATH)) dir = settings.getSetting(SettingsManager.JOBS_PATH);
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setFileFilter(new JobFileFilter(18));
		int status = chooser.showSaveDialog(this);
		
		if(status == JFileChooser.APPROVE_OPTION)
		{
			File jobsFile = chooser.getSelectedFile();
			String extension = JobFileFilter.getExtension(jobsFile);
			// Any extension other than "jobs" gets ".jobs" appended.
			if(extension == null || !extension.equals("jobs"))
			{
				jobsFile = new File(jobsFile.getAbsolutePath() + "." + "jobs");
			}
			
			if(dir == null)
			{
				dir = jobsFile.getParent();
				if(dir != null) settings.setSetting(SettingsManager.JOBS_PATH, dir);
			}
			
			JobsGenerator jg = new JobsGenerator(this);
			List jobsList = jg.generateJobList(jt);
			jg.save(jobsFile,jobsList);
		}
	}
	
	private void doFileCheck()
	{
		JobsGenerator jg = new JobsGenerator(this);
		List jobsList = jg.generateJobList(jt);
		if(jg.fileCheck(jobsList))
		{
			displayMessage(resString("lanroto.file_check_ok"));
		}
	}
	
	private void doRunJob()
	{
		File jobsFile = null;
		File vdPath = null;
		
		// An empty template is rejected before any prompt or kill.
		if(jt.numJobs() <= 0)
		{
			displayError(resString("lanroto.no_run_jobs"));
			return;
		}
		
		if(execMan.processRunning())
		{
			// A running process must be stopped first. If the user declines the kill, the run is
			// cancelled.
			if(!doKill(resString("lanroto.kill_prompt")))
				return;
		}
		
		// Command-line runs skip the confirmation so /r can start jobs unattended.
		if(!commandRun)
		{
			int retVal = JOptionPane.showConfirmDialog(this, resString("lanroto.run_mesage"), resString("lanroto.run_message_title"), JOptionPane.OK_CANCEL_OPTION);
			if(retVal != JOptionPane.OK_OPTION)
				return;
		}
		
		JobsGenerator jg = new JobsGenerator(this);
		List jobsList = jg.generateJobList(jt);
		if(jg.fileCheck(jobsList))
		{
			execMan.exec(jobsList);
			switchProcessButton();
			updateWindowTitle();
		}
		else
		{
			//File check failed.
			displayError(resString("lanroto.error.file_check"));
		}
	}
	
	/** Runs the given meta template. */
	public void runMetaTemplate(MetaTemplate mt)
	{
		if(execMan.processRunning())
		{
			if(!doKill(resString("lanroto.kill_prompt")))
				return;
		}
		
		if(!commandRun)
		{
			int retVal = JOptionPane.showConfirmDialog(this, resString("lanroto.run_mesage"), resString("lanroto.run_message_title"), JOptionPane.OK_CANCEL_OPTION);
			if(retVal != JOptionPane.OK_OPTION)
				return;
		}
		
		JobsGenerator jg = new JobsGenerator(this);
		List jobsList = jg.generateJobList(mt);
		if(jg.fileCheck(jobsList))
		{
			execMan.exec(jobsList);
			switchProcessButton();
			updateWindowTitle();
		}
		else
		{
			displayError(resString("lanroto.error.file_check"));
		}
	}
	
	//handles external kill requests from ExecutionManager (which is a top level
	//window) if it implemented ActionListener in a sensible world this
	//shouldn't be necessary :).
	public void doKill()
	{
		// The kill result is discarded here, since no caller needs it.
		doKill(resString("lanroto.kill_confirm"));
	}
	
	private boolean doKill(String message)
	{
		// Returns false when the user declined to stop the process, and callers then abort.
		return execMan.doStop(message);
	}
	
	/** Handles menu items and action buttons. */
	public void actionPerformed(ActionEvent e)
	{
		// Buttons and most menu items have no explicit action command, so Swing falls back to
		// their label text; the table is therefore keyed by localized labels. Two buttons or items
		// sharing a label in the strings file would collide and dispatch to the same action.
		String command = e.getActionCommand();
		if(actionTable.containsKey(command))
		{
			int actionId = ((Integer)actionTable.get(command)).intValue();
			
			switch(actionId)
			{
				case ADD_ACTION:
					doAdd();
					break;
				case RM_ACTION:
					doRm();
					break;
				case UP_ACTION:
					doUp();
					break;
				case DOWN_ACTION:
					doDown();
					break;
				case CONF_ACTION:
					doConf();
					break;
				case SAVEJ_ACTION:
					doSaveJobs();
					break;
				case CHECKF_ACTION:
					doFileCheck();
					break;
				case RUN_ACTION:
					doRunJob();
					break;
				case NEW_ACTION:
					doNew();
					break;
				case OPEN_ACTION:
					doOpen();
					break;
				case APPEND_ACTION:
					doAppend();
					break;
				case SAVE_ACTION:
					doSave();
					break;
				case SAVEAS_ACTION:
					doSaveAs();
					break;
				case EXIT_ACTION:
					doExit();
					break;
				case SETTINGS_ACTION:
					doEditSettings();
					break;
				case HELP_ACTION:
					doHelp();
					break;
				case ABOUT_ACTION:
					doAbout();
					break;
				case KILL_ACTION:
					doKill();
					break;
				case LAUNCHER_ACTION:
					doCreateLauncher();
					break;
				case BULK_ACTION:
					doBulkSettings();
					break;
				case META_EDIT_ACTION:
					doOpenMetaEdit();
					break;
				case RUN_META_ACTION:
					doRunMeta();
					break;
			}
		}
		else if(command.startsWith("Theme:"))
		{
			// Everything after the first colon is the theme key, e.g. "Theme:Metal" yields
			// "Metal". Theme items set this command explicitly, so they never match the action
			// table.
			String key = command.substring(command.indexOf(":") + 1);
			changeTheme(key);
		}
	}
	
	/** Performs command-line switch parsing and the requested actions. */
	public void performOptions(String[] args)
	{
		boolean isMeta = false;
		MetaTemplate mt = null;
		if(args.length >= 1)
		{
			//format 21 is a meta template
			isMeta = (JobFileFilter.calculateFileFormat(args[0]) == 21);
			//read in template
			File template = new File(args[0]);
			if(!template.exists())
			{
				displayError(MessageFormat.format(resString("lanroto.error.no_template"), args[0]));
				return;
			}
			
			if(!isMeta) openTemplate(template);
			else if(args.length < 2)
			{
				//without /r, a meta template opens in the editor
				doOpenMetaEdit();
				metaEditor.loadMeta(template);
			}
			else
			{
				mt = templateIO.loadMetaTemplate(template);
				if(mt == null)
				{
					//load failed, so abort
					return;
				}
			}
			
			//extra switches: /r runs the template, then /s or /q go to the
			//execution manager
			if(args.length >= 2)
			{
				if(args[1].equals("/r"))
				{
					//a 'run action' was requested, so record this.
					commandRun = true;
					
					//start the job(s)
					if(!isMeta) doRunJob();
					else runMetaTemplate(mt);
					
					if(args.length >= 3)
					{
						//process exec man commands
						if(args[2].equals("/s")) execMan.setShutdown(true);
						else if(args[2].equals("/q")) execMan.setQuit(true);
						else
						{
							displayError(MessageFormat.format(resString("lanroto.error.invalid_param"), args[2]));
						}
					}
				}
				else
				{
					//report 'invalid argument' error
					displayError(MessageFormat.format(resString("lanroto.error.invalid_param"), args[1]));
				}
			}
		}
	}
	
	//entry point
	public static void main(String[] args)
	{
		// The constructor builds and shows the window, so options are applied to a visible window.
		LanroTo dmj = new LanroTo();
		
		//process command-line options
		if(args.length > 0)
			dmj.performOptions(args);
	}
}
