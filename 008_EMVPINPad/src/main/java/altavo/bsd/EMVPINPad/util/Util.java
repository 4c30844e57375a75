/*
 * Static helpers for serial data. Traduz makes a buffer or JNA Memory readable, getStringToBytes
 * and getStringToSerialByteBuffer parse hex text into bytes, and the convert methods turn bytes
 * back into hex text. EscreveArquivo appends a line to a fixed file under a privileged action.
 */
package altavo.bsd.EMVPINPad.util;

import com.sun.jna.Memory;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class Util {

    /**
     * Printable ASCII 32..126 passes through unchanged. Five control bytes get names, and others
     * become bracketed lowercase hex, so 0x16 'O' 0x0D gives "[SYN]O[0d]".
     */
    public static String Traduz(BSDSR8JM_SerialByteBuffer b) {
        // varrendo o array para imprimir traduzindo codigos inferiores ao valor
        String vetorTraduzido = new String();
        for (int i = 0; i < b.getSize(); i++) {
            char c = (char) b.getByte(i);
            String s = String.valueOf(c);
            if (c < 32 || c > 126) { // caracteres fora do ASCII imprimivel
                if (c == (char) 22) {
                    s = "[SYN]";
                } else if (c == (char) 23) {
                    s = "[ETB]";
                } else if (c == (char) 6) {
                    s = "[ACK]";
                } else if (c == (char) 21) {
                    s = "[NAK]";
                } else if (c == (char) 24) {
                    s = "[CAN]";
                } else {
                    // Masking with 0xff undoes the sign extension from the byte-to-char cast, so
                    // byte -2 prints "[fe]".
                    s = String.format("[%02x]", c & 0xff);
                }
            }
            vetorTraduzido = vetorTraduzido.concat(s);
        }
        return vetorTraduzido;
    }

    /**
     * Same rendering as the buffer version, reading each of size() bytes from native memory.
     */
    public static String Traduz(Memory array) {
        // varrendo o array para imprimir traduzindo codigos inferiores ao valor
        String vetorTraduzido = new String();
        for (int i = 0; i < array.size(); i++) {
            char c = (char) array.getByte(i);
            String s = String.valueOf(c);
            if (c < 32 || c > 126) { // caracteres fora do ASCII imprimivel
                if (c == (char) 22) {
                    s = "[SYN]";
                } else if (c == (char) 23) {
                    s = "[ETB]";
                } else if (c == (char) 6) {
                    s = "[ACK]";
                } else if (c == (char) 21) {
                    s = "[NAK]";
                } else if (c == (char) 24) {
                    s = "[CAN]";
                } else {
                    s = String.format("[%02x]", c & 0xff);
                }
            }
            vetorTraduzido = vetorTraduzido.concat(s);
        }
        return vetorTraduzido;
    }

    /**
     * Each call opens, appends one line to and closes the file. An IOException is only printed.
     */
    public static void EscreveArquivo(final String indice) {
        AccessController.doPrivileged(new PrivilegedAction<String>() {
            public String run() {
                FileWriter fstream = null;
                try {
                    fstream = new FileWriter("C:/SOFT/BSD/DATA/BSD_SaidaJava.txt", true);
                    BufferedWriter out = new BufferedWriter(fstream);
                    out.append(indice + "\n");
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return indice;
            }
        });
    }

    /**
     * Spaces are removed, then each character pair is parsed in base 16, so "0A 1b" gives 0x0A and
     * 0x1B. With an odd length the last digit is dropped, and non-hex text throws
     * NumberFormatException.
     */
    public static final BSDSR8JM_SerialByteBuffer getStringToSerialByteBuffer(String input) {
        if (input == null) {
            return null;
        }
        input = input.replace(" ", "");
        final BSDSR8JM_SerialByteBuffer sb = new BSDSR8JM_SerialByteBuffer();
        byte[] retArray = new byte[input.length() / 2];
        for (int i = 0; i < retArray.length; i++) {
            final String strByte = input.substring(i * 2, (i * 2) + 2);
            retArray[i] = (byte) Integer.parseInt(strByte, 16);
        }
        sb.add(retArray);
        return sb;
    }

    /**
     * Same parsing as getStringToSerialByteBuffer, returned as a byte array; null gives null.
     */
    public static final byte[] getStringToBytes(String input) {
        if (input == null) {
            return null;
        }
        input = input.replace(" ", "");
        byte[] retArray = new byte[input.length() / 2];
        for (int i = 0; i < retArray.length; i++) {
            final String strByte = input.substring(i * 2, (i * 2) + 2);
            retArray[i] = (byte) Integer.parseInt(strByte, 16);
        }
        return retArray;
    }

    /**
     * Null gives the text "null". Otherwise each byte becomes two uppercase hex digits with
     * nothing between them.
     */
    public static final String convertSerialByteBufferToStringHexa(final BSDSR8JM_SerialByteBuffer inputArray) {
        if (inputArray == null) {
            return "null";
        }
        final StringBuffer sb = new StringBuffer();
        boolean hasBegun = false;
        byte[] baInput = inputArray.getBytes();
        for (byte b : baInput) {
            if (hasBegun) {
                sb.append(' ');
            }
            // Negative bytes sign-extend in toHexString, so -128 gives "FFFFFF80" and is cut to
            // "80". A single digit such as "7" is padded to "07".
            String carac = Integer.toHexString(b).toUpperCase();
            int caracLength = carac.length();
            if (caracLength == 1) {
                sb.append('0');
            } else if (caracLength > 2) {
                carac = carac.substring(caracLength - 2); // pega os ultimos 2 caracteres
                // apenas!
            }
            sb.append(carac);
            hasBegun = true;
        }
        String input = sb.toString();
        // The spaces added by the loop are removed here, so the result is one continuous hex
        // string.
        input = input.replace(" ", "");
        return input;
    }

    /**
     * Same conversion as the buffer version, for a plain byte array.
     */
    public static final String convertBytesToStringHexa(final byte[] inputArray) {
        if (inputArray == null) {
            return "null";
        }
        final StringBuffer sb = new StringBuffer();
        boolean hasBegun = false;
        for (byte b : inputArray) {
            if (hasBegun) {
                sb.append(' ');
            }
            String carac = Integer.toHexString(b).toUpperCase();
            int caracLength = carac.length();
            if (caracLength == 1) {
                sb.append('0');
            } else if (caracLength > 2) {
                carac = carac.substring(caracLength - 2); // pega os ultimos 2 caracteres
                // apenas!
            }
            sb.append(carac);
            hasBegun = true;
        }
        String input = sb.toString();
        input = input.replace(" ", "");
        return input;
    }
}
