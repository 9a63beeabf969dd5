package net.sourceforge.lanroto;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * 
 * Dialog for configuring the "Bulk job" settings.
 *
 */
public class BulkSettingsDialog extends JDialog implements ActionListener
{
	// Font on which the text in the labels are displayed.
	private static Font normalFont = new Font("Dialog", Font.PLAIN, 12);

	private SettingsManager settings;

	// Buttons for selecting which kind of bulk job.
	private JRadioButton noBulkButton;
	private JRadioButton selectionButton;
	private JRadioButton wildcardButton;
	private JRadioButton numberButton;
	private ButtonGroup bulkType;

	private JPanel bulkOptionsPanel;
	private CardLayout optionsCard;

	// Buttons and lists for selection-based jobs.
	private JList selectionList;
	private JButton addFilesButton;
	private JButton rmFilesButton;
	private JButton moveUpButton;
	private JButton moveDownButton;
	private List selectionFiles;

	// Fields for number-based jobs.
	private JTextField startNumber;
	private JTextField endNumber;
	private JCheckBox zeroPadCheck;

	private JButton okButton;
	private JButton cancelButton;

	private boolean isOk;
	private JobTemplate result;

	/**
	 * 
	 * Initializes a BulkSettingsDialog.
	 *
	 */
	public BulkSettingsDialog(LanroTo parent, SettingsManager settings)
	{
		super(parent, LanroTo.resString("bulksettingsdialog.title"), true);
		this.settings = settings;
		isOk = false;

		selectionFiles = new ArrayList();

		// The dialog is modal, so setVisible(true) in setSettings blocks until OK or Cancel hides
		// it.
		JPanel cp = new JPanel();
		cp.setLayout(new BorderLayout(5, 5));
		cp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// bulk-type selection panel
		JPanel bulkChoicePanel = new JPanel();
		bulkChoicePanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		bulkChoicePanel.setBorder(
		    BorderFactory.createTitledBorder(
		        BorderFactory.createEtchedBorder(), LanroTo
		            .resString("bulksettingsdialog.type_title")));

		noBulkButton = new JRadioButton(LanroTo.resString("bulksettingsdialog.nobulk_button"));
		noBulkButton.addActionListener(this);
		bulkChoicePanel.add(noBulkButton);

		selectionButton = new JRadioButton(LanroTo.resString("bulksettingsdialog.selection_button"));
		selectionButton.addActionListener(this);
		bulkChoicePanel.add(selectionButton);

		wildcardButton = new JRadioButton(LanroTo.resString("bulksettingsdialog.wildcard_button"));
		wildcardButton.addActionListener(this);
		bulkChoicePanel.add(wildcardButton);

		numberButton = new JRadioButton(LanroTo.resString("bulksettingsdialog.number_button"));
		numberButton.addActionListener(this);
		bulkChoicePanel.add(numberButton);

		// The group makes the four bulk types mutually exclusive; doOk relies on at most one being
		// selected.
		bulkType = new ButtonGroup();
		bulkType.add(noBulkButton);
		bulkType.add(selectionButton);
		bulkType.add(wildcardButton);
		bulkType.add(numberButton);

		cp.add(bulkChoicePanel, BorderLayout.NORTH);

		bulkOptionsPanel = new JPanel();
		optionsCard = new CardLayout();
		bulkOptionsPanel.setLayout(optionsCard);
		bulkOptionsPanel.setBorder(
		    BorderFactory.createTitledBorder(
		        BorderFactory.createEtchedBorder(), LanroTo
		            .resString("bulksettingsdialog.type_options")));

		// panel for no-bulk option
		JPanel nonePanel = new JPanel();
		JLabel noneText = new JLabel(LanroTo.resString("bulksettingsdialog.none_text"));
		noneText.setFont(normalFont);
		nonePanel.add(noneText);
		// Each card is keyed by the same resource string as its radio button's label, because
		// actionPerformed switches cards by the button's text; changing either side alone breaks
		// the switch.
		bulkOptionsPanel.add(nonePanel, LanroTo.resString("bulksettingsdialog.nobulk_button"));

		bulkOptionsPanel.add(makeSelectionPanel(), LanroTo
		    .resString("bulksettingsdialog.selection_button"));

		JPanel wildPanel = new JPanel();
		wildPanel.setLayout(new BoxLayout(wildPanel, BoxLayout.Y_AXIS));
		wildPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		JLabel wildText1 = new JLabel(LanroTo.resString("bulksettingsdialog.wild1_text"));
		wildText1.setFont(normalFont);
		wildPanel.add(wildText1);
		JLabel wildText2 = new JLabel(LanroTo.resString("bulksettingsdialog.wild2_text"));
		wildText2.setFont(normalFont);
		wildPanel.add(wildText2);
		bulkOptionsPanel.add(wildPanel, LanroTo.resString("bulksettingsdialog.wildcard_button"));

		bulkOptionsPanel.add(makeNumberPanel(), LanroTo.resString("bulksettingsdialog.number_button"));

		cp.add(bulkOptionsPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		okButton = new JButton(LanroTo.resString("bulksettingsdialog.ok_button"));
		okButton.addActionListener(this);
		buttonPanel.add(okButton);
		cancelButton = new JButton(LanroTo.resString("bulksettingsdialog.cancel_button"));
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton);

		cp.add(buttonPanel, BorderLayout.SOUTH);

		setContentPane(cp);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Create the selection-based options panel.
	 */
	private JPanel makeSelectionPanel()
	{
		JPanel selectionPanel = new JPanel();
		selectionPanel.setLayout(new BorderLayout(10, 10));
		selectionPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));

		JLabel heading = new JLabel(LanroTo.resString("bulksettingsdialog.selection_text"));
		heading.setFont(normalFont);
		// Multiple-interval selection lets remove and move act on several files at once.
		selectionList = new JList();
		selectionList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane scrollPane = new JScrollPane(selectionList);

		JPanel selectionControlPanel = new JPanel();
		// Buttons are paired: the first of a pair has no top gap, the second has a 5 pixel top gap
		// and a 10 pixel bottom gap to separate it from the next pair.
		Insets firstButtonInsets = new Insets(0, 0, 0, 5);
		Insets secondButtonInsets = new Insets(5, 0, 10, 5);
		Insets zeroInsets = new Insets(0, 0, 0, 0);
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.weightx = 1.0;
		c.weighty = 0.0;
		selectionControlPanel.setLayout(gb);
		c.gridy = 0;
		c.insets = firstButtonInsets;
		addFilesButton = new JButton(LanroTo.resString("bulksettingsdialog.selection_add"));
		addFilesButton.addActionListener(this);
		gb.setConstraints(addFilesButton, c);
		selectionControlPanel.add(addFilesButton);
		c.gridy = 1;
		c.insets = secondButtonInsets;
		rmFilesButton = new JButton(LanroTo.resString("bulksettingsdialog.selection_rm"));
		rmFilesButton.addActionListener(this);
		gb.setConstraints(rmFilesButton, c);
		selectionControlPanel.add(rmFilesButton);
		c.gridy = 2;
		c.insets = firstButtonInsets;
		moveUpButton = new JButton(LanroTo.resString("bulksettingsdialog.selection_up"));
		moveUpButton.addActionListener(this);
		gb.setConstraints(moveUpButton, c);
		selectionControlPanel.add(moveUpButton);
		c.gridy = 3;
		c.insets = secondButtonInsets;
		moveDownButton = new JButton(LanroTo.resString("bulksettingsdialog.selection_down"));
		moveDownButton.addActionListener(this);
		gb.setConstraints(moveDownButton, c);
		selectionControlPanel.add(moveDownButton);

		selectionPanel.add(heading, BorderLayout.NORTH);
		selectionPanel.add(scrollPane, BorderLayout.CENTER);
		selectionPanel.add(selectionControlPanel, BorderLayout.EAST);

		return selectionPanel;
	}

	/**
	 * Create the number-based options panel.
	 */
	private JPanel makeNumberPanel()
	{
		// panel for number option
		JPanel numberPanel = new JPanel();
		numberPanel.setLayout(new GridBagLayout());
		GridBagConstraints cons = new GridBagConstraints();
		cons.insets = new Insets(5, 5, 5, 5);

		cons.gridx = 0;
		cons.gridy = 0;
		cons.gridwidth = 2;
		cons.anchor = GridBagConstraints.WEST;
		JLabel l = new JLabel(LanroTo.resString("bulksettingsdialog.number_text"));
		l.setFont(normalFont);
		numberPanel.add(l, cons);

		cons.gridx = 0;
		cons.gridy = 1;
		cons.gridwidth = 2;
		cons.anchor = GridBagConstraints.WEST;
		l = new JLabel(LanroTo.resString("bulksettingsdialog.number_text2"));
		l.setFont(normalFont);
		numberPanel.add(l, cons);

		cons.gridx = 0;
		cons.gridy = 2;
		cons.gridwidth = 1;
		cons.anchor = GridBagConstraints.CENTER;
		numberPanel.add(new JLabel(LanroTo.resString("bulksettingsdialog.number_start")), cons);

		cons.gridx = 1;
		cons.gridy = 2;
		cons.gridwidth = 1;
		cons.anchor = GridBagConstraints.CENTER;
		// The start field defaults to 1 while the end field starts empty, so OK on a fresh number
		// panel fails parsing until an end is entered.
		startNumber = new JTextField("1", 3);
		numberPanel.add(startNumber, cons);

		cons.gridx = 0;
		cons.gridy = 3;
		cons.gridwidth = 1;
		cons.anchor = GridBagConstraints.CENTER;
		numberPanel.add(new JLabel(LanroTo.resString("bulksettingsdialog.number_end")), cons);

		cons.gridx = 1;
		cons.gridy = 3;
		cons.gridwidth = 1;
		endNumber = new JTextField(3);
		numberPanel.add(endNumber, cons);

		cons.gridx = 0;
		cons.gridy = 4;
		cons.gridwidth = 2;
		zeroPadCheck = new JCheckBox(LanroTo.resString("bulksettingsdialog.number_zeropad"));
		numberPanel.add(zeroPadCheck, cons);

		return numberPanel;
	}

	/**
	 * Update the GUI to reflect the current settings and display the dialog.
	 * @param jt the settings to edit
	 * @return <code>jt</code> with the updated settings, or null if user cancelled
	 */
	public JobTemplate setSettings(JobTemplate jt)
	{
		// Bulk types are 0 none, 1 selection, 2 wildcard, 3 number; any other value leaves no
		// button selected and the current card unchanged.
		switch (jt.getBulkType())
		{
			case 0:
				noBulkButton.setSelected(true);
				optionsCard.show(bulkOptionsPanel, LanroTo.resString("bulksettingsdialog.nobulk_button"));
				break;
			case 1:
				// A copy of the template's list is edited, so a cancel leaves the template as it was.
				selectionFiles = new ArrayList(jt.getBulkSelectionFiles());
				selectionList.setListData(selectionFiles.toArray());
				selectionButton.setSelected(true);
				optionsCard.show(bulkOptionsPanel, LanroTo.resString("bulksettingsdialog.selection_button"));
				break;
			case 2:
				wildcardButton.setSelected(true);
				optionsCard.show(bulkOptionsPanel, LanroTo.resString("bulksettingsdialog.wildcard_button"));
				break;
			case 3:
				startNumber.setText(String.valueOf(jt.getBulkNumStart()));
				endNumber.setText(String.valueOf(jt.getBulkNumEnd()));
				zeroPadCheck.setSelected(jt.isBulkNumZeroPad());
				numberButton.setSelected(true);
				optionsCard.show(bulkOptionsPanel, LanroTo.resString("bulksettingsdialog.number_button"));
				break;
			default:
				break;
		}
		// Kept so doOk can write into the caller's template; the same object is returned on OK.
		result = jt;
		setVisible(true);
		if (isOk)
			return result;
		else
			return null;
	}

	/** Called when the add button is clicked in the selection list box. */
	private void doAdd()
	{
		String dir = null;
		// The input directory starts the chooser only when it differs from its default; a null
		// directory makes the chooser use its own default.
		if (!settings.isDefault(SettingsManager.IN_PATH))
			dir = settings.getSetting(SettingsManager.IN_PATH);

		JFileChooser chooser = new JFileChooser(dir);
		JobFileFilter top = new JobFileFilter(100);
		chooser.addChoosableFileFilter(top);
		chooser.addChoosableFileFilter(new JobFileFilter(101));
		chooser.addChoosableFileFilter(new JobFileFilter(102));
		// The first filter is both added and made current so the chooser opens with it selected.
		chooser.setFileFilter(top);
		chooser.setMultiSelectionEnabled(true);
		int retVal = chooser.showOpenDialog(this);
		if (retVal == JFileChooser.APPROVE_OPTION)
		{
			File[] chosen = chooser.getSelectedFiles();
			try
			{
				// Canonical paths are stored, so the same file reached by different paths compares
				// equal in remove; duplicates are still allowed.
				for (int i = 0; i < chosen.length; i++)
					selectionFiles.add(chosen[i].getCanonicalPath());
			}
			catch (IOException e)
			{
				// stop adding files, keep the ones added so far
			}
			selectionList.setListData(selectionFiles.toArray());
		}

	}

	/** Called when the remove button is clicked in the selection list box. */
	private void doRemove()
	{
		// Removal is by value and removes the first equal entry, so with duplicate paths the entry
		// removed may not be the one highlighted.
		Object[] selected = selectionList.getSelectedValues();
		for (int i = 0; i < selected.length; i++)
		{
			selectionFiles.remove(selected[i]);
		}
		selectionList.setListData(selectionFiles.toArray());
	}

	/**
	 * Called when the move buttons are clicked in the selection list box.
	 * @param moveUp true if the selected file is to be moved up one position;
	 *        false if it is to be moved down
	 */
	private void doMove(boolean moveUp)
	{
		int[] selected = selectionList.getSelectedIndices();

		// Moving up walks from the top and moving down from the bottom, so a selected block shifts
		// as a unit: indices 2,3 moving down swap 3 with 4 first, then 2 with 3.
		for (int n = 0; n < selected.length; n++)
		{
			// when moving down, start with the lowest entry so adjacent selections move together
			int i = moveUp ? n : selected.length - 1 - n;
			// An entry stays put when it and the n entries handled before it already fill the places
			// at the top (moving up) or bottom (moving down), so a selected block against the edge
			// keeps its order rather than overtaking itself.
			if ((!moveUp || selected[i] != n)
			    && (moveUp || selected[i] != selectionFiles.size() - 1 - n))
			{
				int to;
				if (moveUp)
					to = selected[i] - 1;
				else
					to = selected[i] + 1;
				Collections.swap(selectionFiles, selected[i], to);
				// The new index is recorded so the selection follows the moved files after the
				// list is reloaded.
				selected[i] = to;
			}
		}
		selectionList.setListData(selectionFiles.toArray());
		selectionList.setSelectedIndices(selected);
	}

	/**
	 * Called when the user clicks "Ok". Check to ensure that the 
	 * fields are valid, and then accept the settings.
	 */
	private void doOk()
	{
		int start = -1;
		int end = -1;
		// The numbers are checked before anything is written, so an error leaves the template
		// as it was while the dialog stays open.
		if (numberButton.isSelected())
		{
			try
			{
				start = Integer.parseInt(startNumber.getText());
				end = Integer.parseInt(endNumber.getText());
			}
			catch (NumberFormatException e)
			{
				displayError(LanroTo.resString("bulksettingsdialog.error.invalid_number"));
				return;
			}
			// Equal start and end is accepted, giving a single number.
			if (start > end)
			{
				displayError(LanroTo.resString("bulksettingsdialog.error.less_number"));
				return;
			}
		}

		// The non-selection and non-number branches clear their fields, so only the chosen type's
		// data remains in the template.
		if (noBulkButton.isSelected())
			result.setBulkType(0);

		if (selectionButton.isSelected())
		{
			result.setBulkType(1);
			result.setBulkSelectionFiles(selectionFiles);
		}
		else
		{
			result.setBulkSelectionFiles(null);
		}

		if (wildcardButton.isSelected())
			result.setBulkType(2);

		if (numberButton.isSelected())
		{
			result.setBulkType(3);
			result.setBulkNumStart(start);
			result.setBulkNumEnd(end);
			result.setBulkNumZeroPad(zeroPadCheck.isSelected());
		}
		else
		{
			result.setBulkNumStart(-1);
			result.setBulkNumEnd(-1);
			result.setBulkNumZeroPad(false);
		}

		isOk = true;
		setVisible(false);
	}

	/**
	 * Show a dialog with an error message in it.
	 */
	private void displayError(String message)
	{
		// The internal variant shows the message inside this dialog's content pane rather than as
		// a separate window.
		JOptionPane.showInternalMessageDialog(getContentPane(), message,
		    LanroTo.resString("lanroto.error_message_title"), JOptionPane.ERROR_MESSAGE);
	}

	/** Implements ActionListener */
	public void actionPerformed(ActionEvent e)
	{
		Object s = e.getSource();
		if (s == okButton)
		{
			doOk();
		}
		else if (s == cancelButton)
		{
			isOk = false;
			setVisible(false);
		}
		else if (s == noBulkButton || s == selectionButton || s == wildcardButton || s == numberButton)
		{
			// Works only because each card was registered under its radio button's label text.
			optionsCard.show(bulkOptionsPanel, ((JRadioButton) s).getText());
		}
		else if (s == addFilesButton)
		{
			doAdd();
		}
		else if (s == rmFilesButton)
		{
			doRemove();
		}
		else if (s == moveUpButton)
		{
			doMove(true);
		}
		else if (s == moveDownButton)
		{
			doMove(false);
		}
	}

}
