/*
 * Stand-in for an EMV pinpad on a serial line: a device on the other end of a pty pair (socat makes the
 * pair and the COMn link). It acknowledges each well-formed command frame (NAK on a bad CRC), answers CAN
 * with EOT, and replies with frames built from its own device data and from what each command carries.
 * Its chip card, magnetic stripe, keyboard (Enter) and typed PIN are part of that device data.
 *
 * Usage: Pinpad DEVICE   (the pty end that is not the COMn link)
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Pinpad implements Runnable {

	static final int EOT = 0x04, ACK = 0x06, NAK = 0x15, SYN = 0x16, ETB = 0x17, CAN = 0x18;

	// device data
	static final String MANUFACTURER = "STANDIN DEVICES", MODEL = "PP-1000", FIRMWARE = "FW 2.4.1", SPEC = "1.08",
			APPLICATION = "STANDIN APP 1.0", SERIAL = "SN0001234567";
	/**
	 * Card data and PIN are fixed, so every session reads this same card and this PIN; a real
	 * pinpad reads whatever card the cardholder presents and the PIN they type.
	 */
	static final String PAN = "5067000000000017", EXPIRY = "301231", NAME = "CARDHOLDER/STAND-IN",
			LABEL = "STANDIN DEBITO", SERVICE_CODE = "201", TYPED_PIN = "1234", CHIP_PIN = "1234";
	static final String TRACK2 = PAN + "=" + EXPIRY.substring(0, 4) + SERVICE_CODE + "0000000000";
	static final String TRACK1 = "B" + PAN + "^" + NAME + "^" + EXPIRY.substring(0, 4) + SERVICE_CODE + "00000";
	static final String ATR = "3B6800000073C84013009000", AID = "A0000000041010";

	private final InputStream in;
	private final OutputStream out;
	private final Map<String, String> tableTimestamps = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private byte[] lastFrame;
	private int transactionCounter;
	private boolean chipPowered;
	private String amount = "000000000000", amountOther = "000000000000";

	public Pinpad(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public static void main(String[] args) throws IOException {
		new Pinpad(new FileInputStream(args[0]), new FileOutputStream(args[0])).run();
	}

	/** Starts a device on the given pty end in a background thread. */
	public static Thread start(String device) throws IOException {
		Thread thread = new Thread(new Pinpad(new FileInputStream(device), new FileOutputStream(device)), "pinpad");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	public void run() {
		try {
			for (int b; (b = in.read()) >= 0;) {
				if (b == CAN) {
					System.out.println("pinpad: CAN -> EOT");
					write(EOT);
				} else if (b == NAK && lastFrame != null) {
					out.write(lastFrame);
					out.flush();
				} else if (b == SYN) {
					receiveFrame();
				}
			}
		} catch (IOException e) {
			// the pty pair is gone: the device is switched off
		}
	}

	private void receiveFrame() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != ETB;) {
			if (b < 0) {
				return;
			}
			data.write(b);
		}
		data.write(ETB);
		int crc = (in.read() << 8) | in.read();
		byte[] body = data.toByteArray();
		if (crc != crc16(body, body.length)) {
			write(NAK);
			return;
		}
		write(ACK);
		String command = new String(body, 0, body.length - 1, StandardCharsets.ISO_8859_1);
		for (String reply : answer(command.substring(0, 3), new Fields(command.substring(6)))) {
			System.out.println("pinpad: " + command.substring(0, 3) + " -> " + reply.substring(0, 6));
			send(reply);
		}
	}

	/** CRC-16/XMODEM: polynomial 0x1021, initial 0, no reflection. */
	static int crc16(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	private void send(String data) throws IOException {
		byte[] text = (data + (char) ETB).getBytes(StandardCharsets.ISO_8859_1);
		int crc = crc16(text, text.length);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(SYN);
		frame.write(text);
		frame.write(crc >> 8);
		frame.write(crc & 0xFF);
		lastFrame = frame.toByteArray();
		out.write(lastFrame);
		out.flush();
	}

	private void write(int signal) throws IOException {
		out.write(signal);
		out.flush();
	}

	/** The payload of a command, read field by field. */
	static class Fields {
		String text;

		Fields(String text) {
			this.text = text;
		}

		String take(int length) {
			String field = text.substring(0, Math.min(length, text.length()));
			text = text.substring(field.length());
			return field;
		}

		int number(int length) {
			return Integer.parseInt(take(length).trim());
		}

		/** A block whose length is given in its first three digits. */
		String block() {
			return take(number(3));
		}
	}

	static String ok(String command, String data) {
		return command + "000" + (data.isEmpty() ? "" : String.format("%03d", data.length()) + data);
	}

	static String a(String text, int length) {
		return String.format("%-" + length + "s", text).substring(0, length);
	}

	static String n(long value, int length) {
		return String.format("%0" + length + "d", value);
	}

	private String[] answer(String command, Fields f) throws IOException {
		switch (command) {
			case "GKY":
				return new String[] { "GKY000" };
			case "GIN":
				if (f.number(2) == 0) {
					return new String[] { ok(command, a(MANUFACTURER, 20) + a(MODEL, 20) + a(FIRMWARE, 20) + a(SPEC, 4)
							+ a(APPLICATION, 16) + a(SERIAL, 20)) };
				}
				return new String[] { ok(command, a("REDE STANDIN", 20) + a("1.0", 13) + a("INFO", 7) + "EXT") };
			case "TLI":
				tableTimestamps.put(f.take(2), f.take(10));
				return new String[] { ok(command, "") };
			case "GTS": {
				String timestamp = tableTimestamps.get(f.take(2));
				return new String[] { ok(command, timestamp == null ? "0000000000" : timestamp) };
			}
			case "ENB": {
				f.take(3);
				String key = f.take(32).trim();
				return new String[] { ok(command, hex(des(key, bytes(f.take(16).trim())))) };
			}
			case "GDU":
				f.take(1);
				return new String[] { ok(command, ksn(f.number(2))) };
			// The PIN block is built at once from the fixed TYPED_PIN, with no keyboard entry; a
			// real pad replies only after the cardholder has typed a PIN.
			case "GPN": {
				f.take(1);
				int index = f.number(2);
				String key = f.take(32).trim();
				String pan = f.take(f.number(2));
				return new String[] { ok(command, pinBlock(key, pan) + ksn(index)) };
			}
			case "CKE": {
				boolean key = f.take(1).equals("1"), magnetic = f.take(1).equals("1");
				if (key) {
					return new String[] { ok(command, "000") };
				}
				if (magnetic) {
					return new String[] { ok(command, "1" + n(TRACK1.length(), 2) + a(TRACK1, 76) + n(TRACK2.length(), 2)
							+ a(TRACK2, 37) + "000" + a("", 104)) };
				}
				return new String[] { ok(command, "2" + (f.take(1).equals("0") ? "0" : "1")) };
			}
			case "GCR":
				return getCard(f);
			case "GOC":
				return new String[] { goOnChip(f) };
			case "FNC":
				return new String[] { finishChip(f) };
			case "GEN":
				f.take(2);
				return new String[] { generic(f.block()) };
			// These commands get status 000 and their payload is ignored, so nothing is opened,
			// closed, shown or stored, where a real pad acts on each of them.
			default: // OPN CLO DSP TLR TLE RMC
				return new String[] { command + "000" };
		}
	}

	private String[] getCard(Fields f) {
		String acquirer = f.take(2), appType = f.take(2);
		amount = f.take(12);
		String card = "03" + "0" + appType + acquirer + "01" + n(TRACK1.length(), 2) + a(TRACK1, 76)
				+ n(TRACK2.length(), 2) + a(TRACK2, 37) + "000" + a("", 104) + n(PAN.length(), 2) + a(PAN, 19) + "01"
				+ a(LABEL, 16) + SERVICE_CODE + a(NAME, 26) + EXPIRY + "00" + a("", 19) + n(0, 8) + "076" + "000";
		String reply = ok("GCR", card);
		if (Long.parseLong(amount.trim()) == 0) {
			return new String[] { reply };
		}
		// with an amount, the pad first shows it for the cardholder to see
		String message = a("VALOR " + Long.parseLong(amount.trim()) / 100 + "," + amount.trim().substring(10), 32);
		return new String[] { "NTM000" + n(message.length(), 3) + message, reply };
	}

	private String goOnChip(Fields f) throws IOException {
		amount = f.take(12);
		amountOther = f.take(12);
		boolean blackList = f.take(1).equals("1"), mustConnect = f.take(1).equals("1"), requirePin = f.take(1).equals("1");
		f.take(1);
		int index = f.number(2);
		String key = f.take(32).trim();
		f.take(1);
		long floorLimit = Long.parseLong(f.take(8), 16);
		f.take(2 + 8 + 2);
		f.block();
		String tags = f.take(f.number(3)).substring(3);
		transactionCounter++;
		// The decision rests only on the blacklist flag, the online flag and the floor limit, with
		// no card risk management; on a real chip card the card itself makes this decision.
		char decision = blackList ? '1' : mustConnect || Long.parseLong(amount.trim()) > floorLimit ? '2' : '0';
		String tlv = tlv(tags, decision == '0' ? "40" : decision == '1' ? "00" : "80");
		return ok("GOC", "" + decision + "0" + "0" + "0" + "0" + (requirePin && decision == '2' ? "1" : "0")
				+ (requirePin && decision == '2' ? pinBlock(key, PAN) + ksn(index) : a("", 36))
				+ n(tlv.length() / 2, 3) + tlv + "000");
	}

	private String finishChip(Fields f) throws IOException {
		f.take(2);
		String arc = f.take(2);
		byte[] issuerData = bytes(f.take(f.number(3) * 2));
		f.block();
		String tags = f.take(f.number(3)).substring(3);
		char decision = arc.equals("00") ? '0' : '1';
		String tlv = tlv(tags, decision == '0' ? "40" : "00");
		// each issuer script (templates 71 and 72) runs on the chip: 0x20 and its 9F18 identifier when done
		StringBuilder scripts = new StringBuilder();
		for (Map.Entry<Integer, byte[]> script : parseTlv(issuerData).entrySet()) {
			if (script.getKey() == 0x71 || script.getKey() == 0x72) {
				byte[] id = parseTlv(script.getValue()).get(0x9F18);
				scripts.append("20").append(id == null ? "00000000" : hex(id));
			}
		}
		return ok("FNC", decision + n(tlv.length() / 2, 3) + tlv + n(scripts.length() / 2, 2) + scripts + "000");
	}

	private String generic(String sub) {
		Fields f = new Fields(sub.substring(2));
		String part;
		switch (sub.substring(0, 2)) {
			case "01": {
				int operation = f.number(1);
				chipPowered = operation == 1 || operation == 2 || (operation == 4 && chipPowered);
				part = " " + (chipPowered ? "1" : "0") + (chipPowered ? n(ATR.length() / 2, 2) + ATR : "00");
				break;
			}
			case "02": {
				f.take(1);
				byte[] header = bytes(f.take(8));
				byte[] data = bytes(f.take(f.number(3) * 2));
				String reply = chip(header, data, f.number(3));
				part = " " + reply.substring(reply.length() - 4) + n(reply.length() / 2 - 2, 3)
						+ reply.substring(0, reply.length() - 4);
				break;
			}
			case "03": {
				f.take(1 + 8 + 1);
				int min = f.number(2), max = f.number(2);
				// the pad captures the typed PIN and verifies it on the chip
				boolean valid = TYPED_PIN.length() >= min && TYPED_PIN.length() <= max;
				// The result depends only on min and max, since the typed and chip PINs are
				// constants: 9000 when the length 4 is within min..max, else 63C2. The try count
				// in 63C2 never drops, unlike a real card, which counts down on each wrong PIN.
				part = " " + (valid && TYPED_PIN.equals(CHIP_PIN) ? "9000" : "63C2");
				break;
			}
			default: { // 04: EMV tags of the current transaction
				f.take(3);
				String tlv = tlv(f.text, "80");
				part = n(tlv.length() / 2, 3) + tlv;
			}
		}
		return ok("GEN", n(part.length(), 3) + part);
	}

	/** The chip's answer to an APDU: data, then SW1 SW2, in hex. */
	private String chip(byte[] header, byte[] data, int le) {
		if (!chipPowered) {
			return "6985";
		}
		if (header[1] == (byte) 0x84) { // GET CHALLENGE
			byte[] challenge = new byte[le == 0 ? 8 : le];
			random.nextBytes(challenge);
			return hex(challenge) + "9000";
		}
		if (header[1] == (byte) 0xA4) { // SELECT
			String name = hex(data);
			return "6F" + String.format("%02X", name.length() / 2 + 2) + "84" + String.format("%02X", data.length)
					+ name + "9000";
		}
		// Any other APDU gets 9000 with no data, whatever it asks for; a real card answers each
		// command by its own rules and data.
		return "9000";
	}

	/** The values that the chip and the pad know for the asked tags, as TLV hex. */
	private String tlv(String tagList, String cryptogramType) {
		Map<Integer, String> values = new HashMap<Integer, String>();
		values.put(0x9F02, amount.trim());
		values.put(0x9F03, amountOther.trim());
		values.put(0x9F27, cryptogramType);
		// The cryptogram is the first 8 bytes of a SHA-256 hash of PAN, amount and counter, not a
		// value computed with a key held on the card as a real chip card's is, so an issuer cannot
		// verify it.
		values.put(0x9F26, hex(sha256(PAN + amount + transactionCounter)).substring(0, 16));
		values.put(0x9F36, String.format("%04X", transactionCounter));
		values.put(0x5A, PAN);
		values.put(0x5F24, EXPIRY);
		values.put(0x5F34, "01");
		values.put(0x5F2A, "0986");
		values.put(0x9F1A, "0076");
		values.put(0x82, "5800");
		values.put(0x84, AID);
		values.put(0x95, "0000000000");
		values.put(0x9C, "00");
		values.put(0x9F10, "0110A00000");
		values.put(0x9F35, "22");
		values.put(0x9F37, hex(sha256("" + transactionCounter)).substring(0, 8));
		StringBuilder tlv = new StringBuilder();
		byte[] tags = bytes(tagList);
		for (int i = 0; i < tags.length;) {
			int tag = tags[i++] & 0xFF;
			if ((tag & 0x1F) == 0x1F) {
				tag = (tag << 8) | (tags[i++] & 0xFF);
			}
			String value = values.get(tag);
			if (value != null) {
				tlv.append(Integer.toHexString(tag).toUpperCase()).append(String.format("%02X", value.length() / 2)).append(value);
			}
		}
		return tlv.toString();
	}

	/** Top-level TLVs of BER data (one- and two-byte tags, short and 81 lengths). */
	static Map<Integer, byte[]> parseTlv(byte[] data) {
		Map<Integer, byte[]> tlvs = new LinkedHashMap<Integer, byte[]>();
		for (int i = 0; i < data.length;) {
			int tag = data[i++] & 0xFF;
			if ((tag & 0x1F) == 0x1F) {
				tag = (tag << 8) | (data[i++] & 0xFF);
			}
			int length = data[i++] & 0xFF;
			if (length == 0x81) {
				length = data[i++] & 0xFF;
			}
			byte[] value = new byte[length];
			System.arraycopy(data, i, value, 0, length);
			tlvs.put(tag, value);
			i += length;
		}
		return tlvs;
	}

	/** The pad's key serial number for a DUKPT key index: device serial, index, transaction counter. */
	private String ksn(int index) {
		return "FFFF" + SERIAL.substring(SERIAL.length() - 6) + n(index, 2) + String.format("%08X", ++transactionCounter);
	}

	/** The typed PIN as an ISO 9564 format 0 block for the PAN, enciphered under the working key. */
	private String pinBlock(String workingKey, String pan) throws IOException {
		byte[] pin = bytes(a("0" + TYPED_PIN.length() + TYPED_PIN, 16).replace(' ', 'F'));
		String digits = pan.trim();
		byte[] account = bytes("0000" + digits.substring(digits.length() - 13, digits.length() - 1));
		for (int i = 0; i < 8; i++) {
			pin[i] ^= account[i];
		}
		return hex(des(workingKey, pin));
	}

	/** Triple DES (two or three key) in ECB mode, as a pinpad enciphers single blocks. */
	private static byte[] des(String keyHex, byte[] block) throws IOException {
		try {
			byte[] key = bytes(keyHex);
			byte[] full = new byte[24];
			for (int i = 0; i < 24; i++) {
				full[i] = key[i % key.length];
			}
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(full, "DESede"));
			return cipher.doFinal(block);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.ISO_8859_1));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] bytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
