/*
 * Builds the main window from nested panels, fills every visible text from the resource texts, and
 * shows Global.data in a language box and 20 text fields. Edits stay in the fields until takeData
 * copies them back, which save, read and write each do first. showData copies the other way after
 * new, open and a change notice. Opening or saving a file also records its path as the last
 * document in the settings. main loads the settings, then builds and starts the window on the
 * event thread.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

// The main window: the document's language and its 20 object names.
class MainFrame extends JFrame implements Changeable {
	/**
	 * Gives the item order of languageComboBox, whose entries useLanguage adds in the same order.
	 * showData and takeData convert between a combo index and a document language name through
	 * this array.
	 */
	private static final String[] LANGUAGES = { "russian", "english" };
	private JPanel mainPanel = new JPanel();
	private JPanel dataPanel = new JPanel();
	private JPanel languagePanel = new JPanel();
	private JLabel languageLabel = new JLabel();
	private JComboBox<String> languageComboBox = new JComboBox<>();
	private JPanel objPanel = new JPanel();
	private JLabel[] objLabels = new JLabel[ObjList.SIZE];
	private JTextField[] objTextFields = new JTextField[ObjList.SIZE];
	private JPanel buttonsPanel = new JPanel();
	private JButton newButton = new JButton();
	private JButton openButton = new JButton();
	private JButton saveButton = new JButton();
	private JButton readButton = new JButton();
	private JButton writeButton = new JButton();
	/**
	 * The file that save writes to. It is null at start and after New, so the next save asks for a
	 * file.
	 */
	private File document = null;

	public MainFrame() {
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setContentPane(mainPanel);
		createMainPanel();
		// Must follow createMainPanel, which creates the labels this names. Must also precede
		// showData, which selects a combo index that exists only once the items are added.
		useLanguage();
		showData();
		pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the window: on a 1920-pixel-wide screen a 400-pixel window goes to x = 760.
		setLocation((int)(screenSize.getWidth() - getWidth()) / 2,
					(int)(screenSize.getHeight() - getHeight()) / 2);
	}

	public static void main(String[] args) {
		Global.load();
		EventQueue.invokeLater(
			new Runnable() {
				public void run() {
					MainFrame frame = new MainFrame();
					frame.startup();
					frame.setVisible(true);
				}
			}
		);
	}

	// Shows the StartupDialog when it is enabled and does what was chosen in it.
	public void startup() {
		if (!Global.startupDialogEnabled) return;
		StartupDialog dialog = new StartupDialog(this);
		if (Global.lastDocument == null) dialog.disableOpenLastRadioButton();
		dialog.setVisible(true);
		// A choice of 0 shows the open-file chooser and 1 opens the last document; any other value
		// leaves the data as it is.
		if (dialog.getChoice() == 0) openDocument();
		if (dialog.getChoice() == 1) openDocument(new File(Global.lastDocument));
	}

	private void createMainPanel() {
		JPanel panel = mainPanel;
		panel.setLayout(new BorderLayout());
		panel.add(dataPanel, BorderLayout.CENTER);
		panel.add(buttonsPanel, BorderLayout.EAST);
		createDataPanel();
		createButtonsPanel();
	}

	private void createDataPanel() {
		JPanel panel = dataPanel;
		panel.setBorder(new EmptyBorder(8, 8, 8, 8));
		panel.setLayout(new BorderLayout(0, 8));
		panel.add(languagePanel, BorderLayout.NORTH);
		panel.add(objPanel, BorderLayout.CENTER);
		createLanguagePanel();
		createObjPanel();
	}

	private void createLanguagePanel() {
		JPanel panel = languagePanel;
		panel.setLayout(new BorderLayout(8, 0));
		panel.add(languageLabel, BorderLayout.WEST);
		panel.add(languageComboBox, BorderLayout.CENTER);
	}

	private void createObjPanel() {
		JPanel panel = objPanel;
		// SIZE rows of two columns, filled left to right, so each row holds a label and then its
		// field.
		panel.setLayout(new GridLayout(ObjList.SIZE, 2, 8, 2));
		for (int i = 0; i < ObjList.SIZE; i++) {
			objLabels[i] = new JLabel();
			objTextFields[i] = new JTextField(20);
			panel.add(objLabels[i]);
			panel.add(objTextFields[i]);
		}
	}

	private void createButtonsPanel() {
		JPanel panel = buttonsPanel;
		BzBorder border1 = new BzBorder();
		border1.setOuterBevelType(2);
		EmptyBorder border2 = new EmptyBorder(8, 8, 8, 8);
		// The bevel is outermost, then 8 pixels of space, so the inset on each side is 9 pixels.
		panel.setBorder(BorderFactory.createCompoundBorder(border1, border2));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		JButton[] buttons = { newButton, openButton, saveButton, readButton, writeButton };
		for (int i = 0; i < buttons.length; i++) {
			if (i > 0) panel.add(Box.createVerticalStrut(8));
			panel.add(buttons[i]);
			createButton(buttons[i]);
		}
		// Glue takes any extra height so the buttons stay at the top.
		panel.add(Box.createGlue());
	}

	private void createButton(JButton button) {
		Dimension size = button.getMaximumSize();
		// An unbounded maximum width lets the vertical BoxLayout stretch every button to the
		// panel's width.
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

	/**
	 * All five buttons share this listener and are told apart by the event source.
	 */
	private void button_actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == newButton) newButton_actionPerformed(e);
		if (source == openButton) openDocument();
		if (source == saveButton) saveButton_actionPerformed(e);
		if (source == readButton) readButton_actionPerformed(e);
		if (source == writeButton) writeButton_actionPerformed(e);
	}

	private void newButton_actionPerformed(ActionEvent e) {
		// A fresh Data has the language "russian" and 20 empty names.
		Global.data = new Data();
		document = null;
		showData();
	}

	private void saveButton_actionPerformed(ActionEvent e) {
		// Copies the edits into Global.data first; otherwise a save or a dialog would use the data
		// as last shown.
		takeData();
		if (document == null) {
			JFileChooser chooser = new JFileChooser(Global.lastDocument);
			if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
			document = chooser.getSelectedFile();
		}
		try {
			Global.data.save(document);
			// Only a successful save records the path.
			remember(document);
		} catch (IOException ex) {
			showError(ex);
		}
	}

	private void readButton_actionPerformed(ActionEvent e) {
		takeData();
		ReadDialog dialog = new ReadDialog(this);
		dialog.setOnChange(this);
		dialog.setVisible(true);
	}

	private void writeButton_actionPerformed(ActionEvent e) {
		takeData();
		WriteDialog dialog = new WriteDialog(this);
		dialog.setVisible(true);
	}

	private void openDocument() {
		JFileChooser chooser = new JFileChooser(Global.lastDocument);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			openDocument(chooser.getSelectedFile());
		}
	}

	private void openDocument(File file) {
		try {
			// Global.data and document change only when the load succeeds; on failure the window
			// keeps its data.
			Global.data = Data.load(file);
			document = file;
			remember(file);
			showData();
		} catch (IOException ex) {
			showError(ex);
		}
	}

	private void remember(File file) {
		Global.lastDocument = file.getAbsolutePath();
		Global.save();
	}

	private void showError(Exception e) {
		JOptionPane.showMessageDialog(this, e.getMessage(),
			Global.getResourceText(2110), JOptionPane.ERROR_MESSAGE);
	}

	// Shows Global.data in the window.
	private void showData() {
		// Any name but "english", in any case, selects index 0. So a document with "default" shows
		// and later saves as "russian", while "English" saves as "english".
		int index = Global.data.language.name.equalsIgnoreCase(LANGUAGES[1]) ? 1 : 0;
		languageComboBox.setSelectedIndex(index);
		for (int i = 0; i < ObjList.SIZE; i++) {
			objTextFields[i].setText(Global.data.objList.getItem(i).name);
		}
	}

	// Takes the language and the names as edited in the window into Global.data.
	private void takeData() {
		Global.data.language.name = LANGUAGES[languageComboBox.getSelectedIndex()];
		for (int i = 0; i < ObjList.SIZE; i++) {
			Global.data.objList.getItem(i).name = objTextFields[i].getText();
		}
	}

	public void changed() {
		// Queues showData on the event thread, so a notice from another thread does not touch the
		// components directly.
		EventQueue.invokeLater(
			new Runnable() {
				public void run() {
					showData();
				}
			}
		);
	}

	private void useLanguage() {
		setTitle(Global.getResourceText(2100));
		newButton.setText(Global.getResourceText(2101));
		openButton.setText(Global.getResourceText(2102));
		saveButton.setText(Global.getResourceText(2103));
		readButton.setText(Global.getResourceText(2104));
		writeButton.setText(Global.getResourceText(2105));
		languageLabel.setText(Global.getResourceText(2106));
		languageComboBox.addItem(Global.getResourceText(2107));
		languageComboBox.addItem(Global.getResourceText(2108));
		for (int i = 0; i < ObjList.SIZE; i++) {
			// Labels count from 1 while slots count from 0.
			objLabels[i].setText(Global.getResourceText(2109) + " " + (i + 1));
		}
	}
}
