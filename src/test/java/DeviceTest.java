/*
 * Runs ReadDialog and WriteDialog end to end through USBHandler. The ch.ntb.usb.USB on this
 * classpath caches its devices in a static map, so names written in one test stay readable in
 * later tests of the same run. The after-hook restores a plugged-in, answering device with the
 * default specification.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.ntb.usb.USB;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

// Read and Write against the device stand-in in stubs/.
public class DeviceTest {
	/**
	 * Names are the prefix plus 1 to 20; for example, slot 0 gets "Object 1".
	 */
	private static Data document(String language, String prefix) {
		Data data = new Data();
		data.language.name = language;
		for (int i = 0; i < 20; i++) data.objList.getItem(i).name = prefix + (i + 1);
		return data;
	}

	@After
	public void plugTheDeviceBackIn() {
		System.clearProperty("usb.stub.unplugged");
		System.clearProperty("usb.stub.specification");
		// Restores unlimited replies; a lowered count would otherwise make every later request
		// time out.
		USB.answers = Integer.MAX_VALUE;
	}

	@Test
	public void writeDialogWritesTheNamesInTheDocumentsLanguage() throws Exception {
		for (String language : new String[] { "russian", "english" }) {
			Global.data = document(language, language.equals("russian") ? "Объект " : "Object ");
			WriteDialog dialog = new WriteDialog(null);
			String text = Swing.run(dialog);
			assertTrue(text, dialog.isJobDone());
			assertTrue(text, text.contains(Global.getResourceText(2305)));
		}
		USBHandler device = USBHandler.getInstance();
		device.open();
		try {
			for (int i = 0; i < 20; i++) {
				// Names come back padded with zero chars to the device's 16-character length. trim
				// drops them, because it removes every char up to U+0020.
				assertEquals("Объект " + (i + 1), device.getObj(0, i).trim());
				assertEquals("Object " + (i + 1), device.getObj(1, i).trim());
			}
		} finally {
			device.close();
		}
	}

	@Test
	public void readDialogReadsTheNamesOfTheDocumentsLanguage() throws Exception {
		USBHandler device = USBHandler.getInstance();
		device.open();
		for (int i = 0; i < 20; i++) {
			// Fills both languages with different names, so the reads below show that only
			// language 1 was taken for an English document.
			assertTrue(device.setObj("Name " + (i + 1), device.getObjLength(), 1, i));
			assertTrue(device.setObj("Имя " + (i + 1), device.getObjLength(), 0, i));
		}
		device.close();
		Global.data = document("english", "old ");
		AtomicInteger changes = new AtomicInteger();
		ReadDialog dialog = new ReadDialog(null);
		dialog.setOnChange(changes::incrementAndGet);
		String text = Swing.run(dialog);
		assertTrue(text, dialog.isJobDone());
		assertTrue(text, text.contains(Global.getResourceText(2315)));
		for (int i = 0; i < 20; i++) assertEquals("Name " + (i + 1), Global.data.objList.getItem(i).name);
		// One change notice is expected per name read, 20 in all.
		assertEquals(20, changes.get());
	}

	@Test
	public void aNeverWrittenSlotIsReadAsAnEmptyName() throws Exception {
		Global.data = document("default", "old "); // the device's default language: no test writes it
		ReadDialog dialog = new ReadDialog(null);
		Swing.run(dialog);
		assertTrue(dialog.isJobDone());
		// An unwritten slot replies with 0xFF bytes, which the read is expected to turn into empty
		// names.
		for (int i = 0; i < 20; i++) assertEquals("", Global.data.objList.getItem(i).name);
	}

	@Test
	public void aWrongDeviceVersionOrModelIsRefused() throws Exception {
		Global.data = document("english", "Object ");
		// Each specification differs from the default 1,768,1 in one field, matched to the error
		// and text expected at the same position.
		String[] specifications = { "2,768,1", "1,769,1", "1,768,2" };
		int[] errors = { ReadDialog.WRONG_DEVICE, ReadDialog.WRONG_VERSION, ReadDialog.WRONG_MODEL };
		int[] texts = { 2311, 2311, 2313 };
		for (int i = 0; i < 3; i++) {
			System.setProperty("usb.stub.specification", specifications[i]);
			ReadDialog read = new ReadDialog(null);
			String text = Swing.run(read);
			assertEquals(text, errors[i], read.getError());
			assertTrue(text, text.contains(Global.getResourceText(texts[i])));
			WriteDialog write = new WriteDialog(null);
			text = Swing.run(write);
			assertEquals(text, errors[i], write.getError());
			assertTrue(text, text.contains(Global.getResourceText(texts[i])));
			// A refused device must leave the connection closed.
			assertFalse(USBHandler.getInstance().isOpened());
		}
	}

	@Test
	public void aDeviceThatStopsAnsweringEndsInTimeout() throws Exception {
		Global.data = document("russian", "Объект ");
		// After that one reply, readBulk throws USBTimeoutException and USBHandler.request returns
		// null.
		USB.answers = 1; // the product specification only
		ReadDialog read = new ReadDialog(null);
		String text = Swing.run(read);
		assertEquals(text, ReadDialog.TIMEOUT_ERROR, read.getError());
		assertTrue(text, text.contains(Global.getResourceText(2310)));
		// The read used up the reply, so the count is set again for the write.
		USB.answers = 1;
		WriteDialog write = new WriteDialog(null);
		text = Swing.run(write);
		assertEquals(text, WriteDialog.TIMEOUT_ERROR, write.getError());
		assertTrue(text, text.contains(Global.getResourceText(2310)));
	}

	@Test
	public void readDialogShowsWhyNoDeviceWasFound() throws Exception {
		System.setProperty("usb.stub.unplugged", "true");
		ReadDialog dialog = new ReadDialog(null);
		String text = Swing.run(dialog);
		assertEquals(ReadDialog.APPLICATION_ERROR, dialog.getError());
		assertTrue(text, text.contains("not found"));
	}
}
