/*
 * Checks the start of the program: the StartupDialog's don't-show choice reaching the settings
 * file, a document surviving save and load, and the dialog's choices acting on MainFrame. Dialogs
 * are shown with invokeLater, so the test thread stays free to find them and click their buttons
 * on the event thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The start: settings, the StartupDialog's choice and documents.
public class StartupTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static StartupDialog shownStartupDialog() throws Exception {
		// A one-element array lets the polling lambda hand back the window it finds.
		StartupDialog[] shown = new StartupDialog[1];
		Swing.waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof StartupDialog && window.isShowing()) shown[0] = (StartupDialog)window;
			}
			return shown[0] != null;
		});
		return shown[0];
	}

	@Test
	public void dontShowAtStartupIsSavedAndReadBack() throws Exception {
		StartupDialog dialog = new StartupDialog(null);
		EventQueue.invokeLater(() -> dialog.setVisible(true));
		shownStartupDialog();
		EventQueue.invokeAndWait(() -> {
			Swing.find(dialog, JCheckBox.class, Global.getResourceText(2204)).setSelected(true);
			Swing.find(dialog, JButton.class, Global.getResourceText(1000)).doClick();
		});
		// Resetting to true first means a false after load can only have come from the settings
		// file.
		Global.startupDialogEnabled = true;
		Global.load();
		assertFalse(Global.startupDialogEnabled);
		// Writes the enabled setting back so later starts and tests show the dialog again.
		Global.startupDialogEnabled = true;
		Global.save();
	}

	@Test
	public void aSavedDocumentOpensAgainTheSame() throws Exception {
		Data data = new Data();
		data.language.name = "english";
		// Even slots get Cyrillic names and odd ones stay empty, testing UTF-8 and that empty
		// lines keep every later name in its slot.
		for (int i = 0; i < 20; i++) data.objList.getItem(i).name = i % 2 == 0 ? "Объект " + i : "";
		File file = folder.newFile();
		data.save(file);
		Data opened = Data.load(file);
		assertEquals("english", opened.language.name);
		for (int i = 0; i < 20; i++) assertEquals(data.objList.getItem(i).name, opened.objList.getItem(i).name);
	}

	@Test
	public void theStartupChoiceActs() throws Exception {
		Global.startupDialogEnabled = true;
		Global.lastDocument = null;
		MainFrame frame = new MainFrame();
		EventQueue.invokeLater(frame::startup);
		StartupDialog dialog = shownStartupDialog();
		EventQueue.invokeAndWait(() -> {
			assertFalse(Swing.find(dialog, JRadioButton.class, Global.getResourceText(2202)).isEnabled());
			Swing.find(dialog, JButton.class, Global.getResourceText(1001)).doClick();
		});
		Swing.waitFor(() -> !dialog.isShowing());

		Data data = new Data();
		// Slot 19 is the last line of the file, so finding it after opening shows the whole
		// document was read.
		data.objList.getItem(19).name = "Last";
		File file = folder.newFile();
		data.save(file);
		Global.lastDocument = file.getPath();
		EventQueue.invokeLater(frame::startup);
		StartupDialog next = shownStartupDialog();
		EventQueue.invokeAndWait(() -> {
			JRadioButton openLast = Swing.find(next, JRadioButton.class, Global.getResourceText(2202));
			assertTrue(openLast.isEnabled());
			openLast.setSelected(true);
			Swing.find(next, JButton.class, Global.getResourceText(1000)).doClick();
		});
		Swing.waitFor(() -> !next.isShowing());
		assertEquals("Last", Global.data.objList.getItem(19).name);
	}
}
