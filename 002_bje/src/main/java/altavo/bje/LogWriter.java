/*
 * Appends timestamped lines to an already open log stream and flushes after each write.
 */
package altavo.bje;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogWriter {
    
    public static void writeLog(FileOutputStream f, String message) {
        // A null stream, as left when the log file could not be opened, makes logging a no-op.
        if (f == null) {
            return;
        }
        SimpleDateFormat sd = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");
        try {
            // Lines end in CRLF and use the default charset; write errors are ignored.
            f.write((sd.format(new Date()) + " - " + message + "\r\n").getBytes());
            f.flush();
        } catch (IOException ioe) {
        }
    }

}
