import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;

// Drives the program's windows from a test, as a user would.
class Swing {
	/**
	 * Polls every 10 ms and gives up after 6000 tries, about a minute. It then flushes the event
	 * queue so pending work has run.
	 */
	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 6000) throw new AssertionError("the window never got there");
			Thread.sleep(10);
		}
		EventQueue.invokeAndWait(() -> {});
	}

	// The first component of the type in the container, with the text if one is given.
	static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component child : container.getComponents()) {
			// When a text is given, a match must be an AbstractButton; any other type fails with
			// ClassCastException.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton)child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container)child, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	// Shows a ReadDialog or WriteDialog until its job ends, closes it and gives its text.
	static String run(JDialog dialog) throws Exception {
		EventQueue.invokeLater(() -> dialog.setVisible(true));
		// Waits until the button shows text 1002, then clicks it to close the dialog.
		JButton button = find(dialog, JButton.class, Global.getResourceText(1001));
		waitFor(() -> Global.getResourceText(1002).equals(button.getText()));
		EventQueue.invokeAndWait(button::doClick);
		waitFor(() -> !dialog.isVisible());
		return find(dialog, JTextArea.class, null).getText();
	}
}
