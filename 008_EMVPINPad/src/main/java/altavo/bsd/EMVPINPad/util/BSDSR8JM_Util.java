/*
 * Static helpers for serial byte data. Traduz renders a buffer or JNA Memory as readable text, and
 * the hex methods convert between hex strings and bytes. EscreveArquivo appends one line to a
 * fixed text file under a privileged action.
 */
package altavo.bsd.EMVPINPad.util;

import com.sun.jna.Memory;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class BSDSR8JM_Util {

    /**
     * Keeps printable ASCII 32..126 as it is and names control bytes 22, 23, 6, 21 and 24.
     * Anything else becomes bracketed two-digit lowercase hex, so bytes 0x06 0x41 0x02 give
     * "[ACK]A[02]".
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
                    // A negative byte such as -1 casts to char 0xFFFF. The & 0xff mask brings it
                    // back to "[ff]".
                    s = String.format("[%02x]", c & 0xff);
                }
            }
            vetorTraduzido = vetorTraduzido.concat(s);
        }
        return vetorTraduzido;
    }

    /**
     * Same rendering as the buffer version, reading size() bytes from native memory one at a time.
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
     * Opens the file in append mode on every call and writes one line. An IOException is printed
     * and swallowed, so callers never see a failure.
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
     * Strips spaces and parses each pair of characters in base 16, so "02 1A ff" gives 0x02, 0x1A
     * and (byte) 0xFF. A trailing odd digit is dropped by the division, and a non-hex pair throws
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
     * Same parsing as getStringToSerialByteBuffer, returning the plain array; null input gives
     * null.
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
     * Returns the literal text "null" for null input. Otherwise it returns uppercase hex with two
     * digits per byte and no separators.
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
            // toHexString sign-extends negative bytes, so -1 gives "FFFFFFFF" and only the last
            // two characters "FF" are kept. A value of 5 gives "5", which is padded to "05".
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
        // Removes the separators added in the loop, so 0x0A 0xFF comes out as "0AFF".
        input = input.replace(" ", "");
        return input;
    }

    /**
     * Same conversion as the buffer version, taking a byte array directly.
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
