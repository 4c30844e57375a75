package altavo.bje;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogWriter {
	 public static void writeLog(FileOutputStream neaOut, String textToLog)
     {
         if (neaOut == null)
         {
             return;
         }
         SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
         try
         {
             
             neaOut.write((sdf.format(new Date()) + " - " + textToLog + "\r\n").getBytes());
             neaOut.flush();
             
         }
         catch (IOException ex)
         {
             
         }
     }
}
