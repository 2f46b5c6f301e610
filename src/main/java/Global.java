/*
 * Holds program-wide static state: texts looked up by numeric id from a bundled properties
 * resource, two user settings kept in .objnames in the user's home directory, and the document
 * being shown. save rewrites the whole settings file from the two fields.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

// What the whole program shares: its texts, its settings and the document.
class Global {
	// Pairs of USB vendor id and product id that the program looks for.
	public static final int[][] DEVICES = { { 0x0547, 0x1002 } };

	public static boolean startupDialogEnabled = true;
	public static String lastDocument = null;
	public static Data data = new Data();

	private static final Properties texts = new Properties();

	static {
		try (InputStream in = Global.class.getResourceAsStream("/Resources.properties")) {
			texts.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getResourceText(int id) {
		// An id with no entry gives null.
		return texts.getProperty(String.valueOf(id));
	}

	private static File getSettingsFile() {
		return new File(System.getProperty("user.home"), ".objnames");
	}

	public static void load() {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(getSettingsFile())) {
			settings.load(in);
		} catch (IOException e) {
			// A missing or unreadable settings file leaves both settings at their current values.
			return; // no settings yet
		}
		// Only the exact text "false" turns the dialog off; a missing key or any other value
		// leaves it enabled.
		startupDialogEnabled = !"false".equals(settings.getProperty("startupDialogEnabled"));
		lastDocument = settings.getProperty("lastDocument");
	}

	public static void save() {
		Properties settings = new Properties();
		settings.setProperty("startupDialogEnabled", String.valueOf(startupDialogEnabled));
		// Properties cannot hold a null value, so the key is left out and load reads lastDocument
		// back as null.
		if (lastDocument != null) settings.setProperty("lastDocument", lastDocument);
		try (OutputStream out = new FileOutputStream(getSettingsFile())) {
			settings.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
