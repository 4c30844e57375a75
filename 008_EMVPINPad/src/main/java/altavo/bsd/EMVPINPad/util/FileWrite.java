/*
 * Helpers for writing out serial data. Traduz renders a buffer as readable text, and
 * EscreveArquivo appends one line per call to a fixed text file inside a privileged action.
 */
package altavo.bsd.EMVPINPad.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class FileWrite {

    /**
     * Printable ASCII 32..126 is kept as it is. Bytes 22, 23, 6, 21 and 24 become [SYN], [ETB],
     * [ACK], [NAK] and [CAN]. Other bytes become bracketed lowercase hex, so 0x02 'A' 0x06 gives
     * "[02]A[ACK]".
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
                    // The mask turns a sign-extended char such as 0xFFFF, which comes from byte
                    // -1, into "[ff]".
                    s = String.format("[%02x]", c & 0xff);
                }
            }
            vetorTraduzido = vetorTraduzido.concat(s);
        }
        return vetorTraduzido;
    }

    /**
     * The file is reopened in append mode on each call. An IOException is printed and swallowed.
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
}
