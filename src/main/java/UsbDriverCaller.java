// The older name of the device connection: a handle is valid while USBHandler is open.
class UsbDriverCaller {
	public static class Handle {
		/**
		 * True only while USBHandler's single device is open, whichever handle asks.
		 */
		public boolean isValid() {
			return USBHandler.getInstance().isOpened();
		}
	}
}
