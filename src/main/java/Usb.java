/*
 * Puts handle-taking static methods in front of the single USBHandler. The handle argument is
 * never read, so every call acts on whatever connection USBHandler holds. open reports a failure
 * only by printing it and still returns a new handle, whose isValid tells whether the device is
 * open.
 */
import ch.ntb.usb.USBException;

// The older, handle-based calls to the device; they hand on to USBHandler.
class Usb {
	public static UsbDriverCaller.Handle open(int[][] devices) {
		try {
			USBHandler.getInstance().open(devices);
		} catch (USBException e) {
			e.printStackTrace();
		}
		return new UsbDriverCaller.Handle();
	}

	public static void close(UsbDriverCaller.Handle handle) {
		try {
			USBHandler.getInstance().close();
		} catch (USBException e) {
			e.printStackTrace();
		}
	}

	public static int[] getProductSpecification(UsbDriverCaller.Handle handle) {
		return USBHandler.getInstance().getProductSpecification();
	}

	public static int getObjLength(UsbDriverCaller.Handle handle) {
		return USBHandler.getInstance().getObjLength();
	}

	public static String getObj(UsbDriverCaller.Handle handle, int language, int index) {
		return USBHandler.getInstance().getObj(language, index);
	}

	public static boolean setObj(UsbDriverCaller.Handle handle, String text, int length, int language, int index) {
		return USBHandler.getInstance().setObj(text, length, language, index);
	}
}
