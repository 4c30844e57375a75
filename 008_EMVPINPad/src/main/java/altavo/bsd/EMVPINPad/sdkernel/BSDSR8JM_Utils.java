package altavo.bsd.EMVPINPad.sdkernel;

public class BSDSR8JM_Utils {

	/**
	 * Convert a byte to its unsigned integer value
	 * @param b
	 * @return a value from 0 to 255
	 */
	public static int byteToInteger(byte b) {
		int hexa = b & 0xFF; // now it can represent a byte (0 to 255)
		return hexa;
	}

	/**
	 * Convert big-endian bytes to an integer
	 * @param array contains at least 1 byte
	 * @param offset
	 * @param length from 1 to 4
	 * @return
	 */
	public static int byteArrayToInteger(byte[] array, int offset, int length) {

		// Length must be 1 to 4. Offset is not checked, so an out-of-range offset throws on array
		// access.
		if ((length <= 0) || (length > 4))
			throw new ArrayIndexOutOfBoundsException(length);
		
		int value = 0;
		
		// e.g. {0x01, 0x2C} gives 300. Four bytes with the top bit set give a negative value.
		for (int i = offset; i < offset + length; i++)
		{
			value <<= 8;
			value |= array[i] & 0xff;
		}
		
	   return value;
	}
	

    /**
     * Writes big-endian and keeps the low len bytes: (300, 2) gives {0x01, 0x2C}. For negative
     * input Java's % still yields the right low byte, and the arithmetic shift fills further bytes
     * with 0xFF.
     */
    public static byte[] integerToByteArray(int input, int len) {
    	byte[] output = new byte[len];
        for (int i = len - 1; i >= 0; i--) {
            output[i] = (byte)(input % 256);
            input >>= 8;
        }
        return output;
    }


	/**
	 * Convert a string "56 78 AA EE" to byte array  {0x56, 0x78, 0xAA, 0xEE}
	 * First remove white spaces from input and convert String to hexa Bytes 
	 * @param input a String contains hexa bytes, ex: "56 78", will be converted to array [0x56, 0x78]
	 * @return a byte array {0x56, 0x78 ...}
	 */
	public static final byte[] getStringToBytes(String input) {
		if (input == null) {
			return null;
		}
		
		byte[] retArray;
		input = input.replace(" ", "");
		// Only spaces are removed. An odd trailing digit is dropped, and non-hex text throws
		// NumberFormatException.
		retArray = new byte[input.length()/2];
		for (int i=0; i<retArray.length; i++) {
			String strByte = input.substring(i*2, (i*2)+2);
			retArray[i] = (byte)Integer.parseInt(strByte, 16);
		}
		return retArray;
	}

	/**
	 * When one argument is null, the other array itself is returned, not a copy.
	 */
	public static final byte[] concat(byte[] first, byte[] second) {
		if (first==null) {
			return second;
		}
		if (second==null) {
			return first;
		}
		
		byte[] result = new byte[first.length + second.length];
		
		for (int i=0; i<first.length; i++) {
			result[i] = first[i];
		}
		
		for (int j=0; j<second.length; j++) {
			result[j+first.length] = second[j];
		}
		return result;
	}

	public static final String convertBytesToStringHexa(byte[] inputArray) {
		if (inputArray==null) {
			return "null";
		}
		StringBuffer sb = new StringBuffer();
		boolean hasBegun = false;
		for (byte b : inputArray ) {
			if (hasBegun) {
				sb.append(' ');
			}

			// A negative byte gives eight digits, e.g. FFFFFF9C, and only the last two are kept.
			String carac = Integer.toHexString(b).toUpperCase();
			int caracLength = carac.length();
			if (caracLength==1) {
				sb.append('0');
			}else if (caracLength>2){
				carac = carac.substring(caracLength-2);
			}
			sb.append(carac);
			hasBegun = true;
		}
		return sb.toString();
	}
	
	public static final String convertBytesToStringHexa(byte[] inputArray, Character separator) {
		if (inputArray==null) {
			return "null";
		}
		StringBuffer sb = new StringBuffer();
		boolean hasBegun = false;
		for (byte b : inputArray ) {
			if (hasBegun) {
				// A null separator joins the digits with nothing between them.
				if (separator!=null) {
					sb.append(separator);
				}
			}

			String carac = Integer.toHexString(b).toUpperCase();
			int caracLength = carac.length();
			if (caracLength==1) {
				sb.append('0');
			}else if (caracLength>2){
				carac = carac.substring(caracLength-2);
			}
			sb.append(carac);
			hasBegun = true;
		}
		return sb.toString();
	}


	
}
