package de.brabevia.android.checkpoint.helpers.nfc;

import de.brabevia.zlog.ZLog;

public class ByteConverter {

	private byte[] value;

	public ByteConverter(byte[] value) {
		super();
		this.value = value;
	}
	
	/**
	 * Converts long to hex and creates a 4 byte array.
	 * Max 8 chars. If length is less than 8, leading 0 are padded.
	 */
	public static ByteConverter fromLong(long value) {
		String hex = Long.toHexString(value);
		byte[] bytes = fromHex(hex);

		return new ByteConverter(bytes);
	}
	
	public byte[] getBytes() {
		return this.value;
	}


	/**
	 * Parses the hex value to long.
	 */
	public long toLong() {
		String hex = toHex();
	    long l = Long.parseLong(hex, 16);
	    ZLog.e("value: "+ l);
	    return l;
	}
	
	private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	public String toHex() {
	    char[] hexChars = new char[value.length * 2];
	    for ( int j = 0; j < value.length; j++ ) {
	        int v = value[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}

	/**
	 * Splits a hex string into 4 bytes. Pads leading 0.
	 * 
	 * @param hex  hex string of at most 8 chars.
	 */
	private static byte[] fromHex(String hex) {
		byte[] bytes = new byte[4];


		StringBuilder sb = new StringBuilder(8);
		while(sb.length() + hex.length() < 8) {
			sb.append("0");
		}

		String paddedHex = sb.append(hex).toString();

		/* Split whole string into 4 bytes */
		for (int i = 0; i < 4; i++) {
			int subStr = i * 2;
			String sub = paddedHex.substring(subStr, subStr + 2);

			bytes[i] = (byte) Integer.parseInt(sub, 16);
		}

		return bytes;
	}
	
}
