/*
 * Appends timestamped lines to a log stream and does nothing when the stream is null.
 */
package altavo.bje;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogWriter {
	 public static void writeLog(FileOutputStream logStream, String textToLog)
     {
         if (logStream == null)
         {
             return;
         }
         SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
         try
         {
             
             // Each entry is the date and time, a dash, the text and CRLF, encoded in the platform
             // charset; write errors are ignored.
             logStream.write((sdf.format(new Date()) + " - " + textToLog + "\r\n").getBytes());
             logStream.flush();
             
         }
         catch (IOException ex)
         {
             
         }
     }
}
