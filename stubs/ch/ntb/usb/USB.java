// STAND-IN for the device: replaces LibusbJava's ch.ntb.usb.USB on the classpath of the tests
// and of the README's start, because no device is plugged into these machines. Its devices keep
// the names per language in memory while the program runs (0xFF bytes where none was written)
// and answer the requests of USBHandler. System properties: usb.stub.unplugged=true makes open
// fail as with no device; usb.stub.specification=id,version,model (default 1,768,1).
// A test stops the device answering by setting answers, the count of replies it still gives.
package ch.ntb.usb;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class USB {
	public static int answers = Integer.MAX_VALUE;

	private static final int LENGTH = 16; // characters per name
	private static final Map<Integer, Device> devices = new HashMap<>();

	public static synchronized Device getDevice(short idVendor, short idProduct) {
		return devices.computeIfAbsent((idVendor & 0xFFFF) << 16 | idProduct & 0xFFFF,
				key -> new StandInDevice(idVendor, idProduct));
	}

	private static class StandInDevice extends Device {
		private final Map<Integer, byte[]> names = new HashMap<>();
		private boolean open = false;
		private byte[] reply = null;

		StandInDevice(short idVendor, short idProduct) {
			super(idVendor, idProduct);
		}

		public void open(int configuration, int usbInterface, int altinterface) throws USBException {
			if (Boolean.getBoolean("usb.stub.unplugged")) {
				throw new USBException("USB device with idVendor 0x" + Integer.toHexString(getIdVendor() & 0xFFFF)
						+ " and idProduct 0x" + Integer.toHexString(getIdProduct() & 0xFFFF) + " not found");
			}
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public int writeBulk(int endpoint, byte[] data, int size, int timeout, boolean reopen) throws USBException {
			if (!open) throw new USBException("device not open");
			byte command = data[0];
			int slot = data[1] << 8 | data[2] & 0xFF;
			reply = null;
			if (command == 1) {
				String[] spec = System.getProperty("usb.stub.specification", "1,768,1").split(",");
				reply = new byte[7];
				for (int i = 0; i < 3; i++) {
					int value = Integer.parseInt(spec[i].trim());
					reply[1 + 2 * i] = (byte)value;
					reply[2 + 2 * i] = (byte)(value >> 8);
				}
			} else if (command == 2) {
				reply = new byte[] { 0, LENGTH };
			} else if (command == 3) {
				byte[] empty = new byte[2 * LENGTH];
				Arrays.fill(empty, (byte)0xFF);
				byte[] name = names.getOrDefault(slot, empty);
				reply = new byte[1 + name.length];
				System.arraycopy(name, 0, reply, 1, name.length);
			} else if (command == 4) {
				names.put(slot, Arrays.copyOfRange(data, 3, size));
				reply = new byte[1];
			}
			if (reply != null) reply[0] = command;
			return size;
		}

		public int readBulk(int endpoint, byte[] data, int size, int timeout, boolean reopen) throws USBException {
			// Ignores timeout and throws USBTimeoutException at once when nothing is pending,
			// where LibusbJava waits up to timeout milliseconds first.
			if (reply == null || answers <= 0) throw new USBTimeoutException("no answer");
			answers--;
			int length = Math.min(reply.length, size);
			System.arraycopy(reply, 0, data, 0, length);
			reply = null;
			return length;
		}
	}
}
