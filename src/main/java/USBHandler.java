import ch.ntb.usb.Device;
import ch.ntb.usb.USB;
import ch.ntb.usb.USBException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// The one connection to the device. Each call sends one request by bulk transfer,
// {command, language, index, data...}, and takes one reply, {command, data...}.
// Names travel as UTF-16LE, padded with zeros to the device's name length.
class USBHandler {
	public static final int GET_SPECIFICATION = 1, // reply: id, version, model, 16 bits each
	                        GET_OBJ_LENGTH = 2,    // reply: characters per name
	                        GET_OBJ = 3,           // reply: the name
	                        SET_OBJ = 4;           // request data: the name

	/**
	 * 0x82 has the direction bit set, so it is IN endpoint 2; 0x01 is OUT endpoint 1.
	 */
	private static final int CONFIGURATION = 1, INTERFACE = 0, ALTINTERFACE = -1,
	                         OUT_ENDPOINT = 0x01, IN_ENDPOINT = 0x82, TIMEOUT = 2000;

	private static USBHandler instance = null;
	private Device device = null;

	private USBHandler() {}

	public static synchronized USBHandler getInstance() {
		if (instance == null) instance = new USBHandler();
		return instance;
	}

	public void open() throws USBException {
		open(Global.DEVICES);
	}

	/**
	 * Tries the pairs in order and keeps the first that opens. Throws the last failure, or the
	 * no-device error for an empty list.
	 */
	public void open(int[][] devices) throws USBException {
		USBException error = new USBException("no device to look for");
		for (int[] ids : devices) {
			Device found = USB.getDevice((short)ids[0], (short)ids[1]);
			try {
				found.open(CONFIGURATION, INTERFACE, ALTINTERFACE);
				device = found;
				return;
			} catch (USBException e) {
				error = e;
			}
		}
		throw error;
	}

	public void close() throws USBException {
		// device is cleared before closing, so isOpened gives false even if close throws.
		Device opened = device;
		device = null;
		opened.close();
	}

	public boolean isOpened() {
		return device != null && device.isOpen();
	}

	public int[] getProductSpecification() {
		// Seven bytes: the command echo, then three little-endian words.
		byte[] reply = request(GET_SPECIFICATION, 0, 0, new byte[0], 7);
		if (reply == null) return null;
		return new int[] { word(reply, 1), word(reply, 3), word(reply, 5) };
	}

	public int getObjLength() {
		byte[] reply = request(GET_OBJ_LENGTH, 0, 0, new byte[0], 2);
		// The length is one unsigned byte, 0 to 255; -1 means no answer.
		return reply == null ? -1 : reply[1] & 0xFF;
	}

	public String getObj(int language, int index) {
		byte[] reply = request(GET_OBJ, language, index, new byte[0], 1);
		if (reply == null) return null;
		// Any padding the device sends stays in the string.
		return new String(reply, 1, reply.length - 1, StandardCharsets.UTF_16LE);
	}

	public boolean setObj(String text, int length, int language, int index) {
		byte[] name = text.getBytes(StandardCharsets.UTF_16LE);
		// length counts characters, so the name is cut or zero-padded to length*2 bytes. "Ab" with
		// length 4 sends 41 00 62 00 00 00 00 00.
		return request(SET_OBJ, language, index, Arrays.copyOf(name, length * 2), 1) != null;
	}

	// Sends one request and gives its reply, or null when the device does not answer it.
	private byte[] request(int command, int language, int index, byte[] data, int replyLength) {
		// language and index travel as single bytes, so only their low 8 bits reach the device.
		byte[] request = new byte[3 + data.length];
		request[0] = (byte)command;
		request[1] = (byte)language;
		request[2] = (byte)index;
		System.arraycopy(data, 0, request, 3, data.length);
		byte[] reply = new byte[512];
		try {
			device.writeBulk(OUT_ENDPOINT, request, request.length, TIMEOUT, false);
			int count = device.readBulk(IN_ENDPOINT, reply, reply.length, TIMEOUT, false);
			// A short reply, or one echoing another command, counts as no answer, as does any USB
			// error or timeout.
			if (count < replyLength || reply[0] != command) return null;
			return Arrays.copyOf(reply, count);
		} catch (USBException e) {
			return null;
		}
	}

	/**
	 * Little-endian: the bytes 0x34, 0x12 give 0x1234.
	 */
	private static int word(byte[] bytes, int offset) {
		return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8;
	}
}
