/*
 * Asks at startup whether to open existing, open last or create new, with a check box for not
 * showing the question again. OK stores the selected option as choice 0, 1 or 2; Cancel and
 * closing the window leave it at -1. Every way of leaving the dialog writes the check box state to
 * Global and calls Global.save.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

class StartupDialog extends JDialog {
	private JPanel mainPanel = new JPanel();
	private JPanel choicePanel0 = new JPanel();
	private JPanel choicePanel01 = new JPanel();
	private TitledBorder choicePanel01TitledBorder = BorderFactory.createTitledBorder("");
	private JRadioButton openExistingRadioButton = new JRadioButton();
	private JRadioButton openLastRadioButton = new JRadioButton();
	private JRadioButton createNewRadioButton = new JRadioButton();
	private JCheckBox startupDisabledCheckBox = new JCheckBox();
	private JPanel buttonsPanel0 = new JPanel();
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();
	/**
	 * -1 until OK is pressed; then 0, 1 or 2 for the selected radio button.
	 */
	private int choice = -1;

	public StartupDialog(Frame owner) {
		super(owner);
		setModal(true);
		setResizable(false);
		setContentPane(mainPanel);
		createMainPanel();
		getRootPane().setDefaultButton(okButton);
		// With one button in the group always selected, OK always sets a choice; this makes the
		// first option the default.
		openExistingRadioButton.setSelected(true);
		useLanguage();
		addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					startupDialog_windowClosing(e);
				}
			}
		);
		// Packing before centring fixes getWidth and getHeight for the position calculation.
		pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((int)(screenSize.getWidth() - getWidth()) / 2,
					(int)(screenSize.getHeight() - getHeight()) / 2);
	}

	/**
	 * Only saves the check box; JDialog's default close operation then hides the dialog with
	 * choice still -1.
	 */
	private void startupDialog_windowClosing(WindowEvent e) {
		saveState();
	}

	private void createMainPanel() {
		JPanel panel = mainPanel;
		panel.setLayout(new BorderLayout());
		panel.add(choicePanel0, BorderLayout.CENTER);
		panel.add(buttonsPanel0, BorderLayout.EAST);
		createChoicePanel0();
		createButtonsPanel0();
	}

	private void createChoicePanel0() {
		JPanel panel = choicePanel0;
		panel.setBorder(new EmptyBorder(8, 8, 8, 8));
		panel.setLayout(new BorderLayout());
		panel.add(choicePanel01, BorderLayout.CENTER);
		panel.add(startupDisabledCheckBox, BorderLayout.SOUTH);
		createChoicePanel01();
	}

	private void createChoicePanel01() {
		JPanel panel = choicePanel01;
		TitledBorder border1 = choicePanel01TitledBorder;
		EmptyBorder border2 = new EmptyBorder(8, 16, 8, 16);
		panel.setBorder(BorderFactory.createCompoundBorder(border1, border2));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(openExistingRadioButton);
		panel.add(openLastRadioButton);
		panel.add(createNewRadioButton);
		// The group makes the three options mutually exclusive.
		ButtonGroup group = new ButtonGroup();
		group.add(openExistingRadioButton);
		group.add(openLastRadioButton);
		group.add(createNewRadioButton);
	}

	private void createButtonsPanel0() {
		JPanel panel = buttonsPanel0;
		BzBorder border1 = new BzBorder();
		border1.setOuterBevelType(2);
		EmptyBorder  border2 = new EmptyBorder(8, 8, 8, 8);
		panel.setBorder(BorderFactory.createCompoundBorder(border1, border2));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(okButton);
		panel.add(Box.createVerticalStrut(8));
		panel.add(cancelButton);
		// Glue keeps the buttons at the top of the column.
		panel.add(Box.createGlue());
		createButton(okButton);
		createButton(cancelButton);
	}

	private void createButton(JButton button) {
		Dimension size = button.getMaximumSize();
		// An unbounded maximum width lets BoxLayout stretch both buttons to the column's width, so
		// they share one width.
		size.width = Integer.MAX_VALUE;
		button.setMaximumSize(size);
		button.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					button_actionPerformed(e);
				}
			}
		);
	}

	private void button_actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == okButton) okButton_actionPerformed(e);
		if (source == cancelButton) cancelButton_actionPerformed(e);
	}

	private void okButton_actionPerformed(ActionEvent e) {
		// The group allows only one selected button, so exactly one of these checks assigns.
		if (openExistingRadioButton.isSelected()) choice = 0;
		if (openLastRadioButton.isSelected()) choice = 1;
		if (createNewRadioButton.isSelected()) choice = 2;
		saveState();
		setVisible(false);
	}

	private void cancelButton_actionPerformed(ActionEvent e) {
		saveState();
		setVisible(false);
	}

	private void useLanguage() {
		setTitle(Global.getResourceText(2200));
		okButton.setText(Global.getResourceText(1000));
		cancelButton.setText(Global.getResourceText(1001));
		startupDisabledCheckBox.setText(Global.getResourceText(2204));
		openExistingRadioButton.setText(Global.getResourceText(2201));
		openLastRadioButton.setText(Global.getResourceText(2202));
		createNewRadioButton.setText(Global.getResourceText(2203));
	}

	/**
	 * A disabled button can't be clicked and the default selection is the first option, so calling
	 * this before showing keeps choice from becoming 1.
	 */
	public void disableOpenLastRadioButton() {
		openLastRadioButton.setEnabled(false);
	}

	public int getChoice() {
		return choice;
	}

	private void saveState() {
		// Stored inverted: a checked box sets Global.startupDialogEnabled to false before
		// Global.save is called.
		Global.startupDialogEnabled = !startupDisabledCheckBox.isSelected();
		Global.save();
	}
}
