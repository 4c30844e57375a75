/*
 * Appends diagnostic messages to a text file in the directory named by the TEMP environment
 * variable, and also echoes each one to standard output while echoToConsole is set. The file path
 * is built on the first call to log and cached in logPath for later calls. An unset TEMP variable
 * surfaces from log as a BjeException.
 */
package altavo.bje.b;

import altavo.bje.a.BjeException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class DiagnosticLogger
{

	private final String tempDirVariable 	= "TEMP";
	private boolean echoToConsole 			= true;
	private final String fileName 			= "ExemploDiagnostico.txt";
	private StringBuffer logPath 			= null;

	public DiagnosticLogger() {}

	public void log( String message )
	throws BjeException, IOException
	{
		try
		{
			if (this.echoToConsole)
			{
				System.out.println(message);
			}
			PrintWriter out;
			// The true flag makes FileWriter append instead of truncating, so messages from
			// earlier calls and runs are kept; the file is reopened and closed for every message.
			out = new PrintWriter(new BufferedWriter(new FileWriter(getLogPath(),true)));
			out.println(message);
			out.close();			
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	private String getEnvironmentValue( String variable )
	throws BjeException
	{
		try
		{
			String tempPath = System.getenv( variable );
			// System.getenv returns null for an unset variable, and that null becomes a
			// BjeException instead of being returned.
			if (tempPath == null)
			{
				throw new BjeException("Inexistencia da variavel solicitada.");
			}
			return tempPath;
		}
		catch(NullPointerException e)
		{
			throw new BjeException("Variavel de ambiente nao informada.", e);
		}
		catch(SecurityException e)
		{
			throw new BjeException("Problemas de restricao nas variaveis de ambiente.", e);
		}
	}

	// Builds the log file path once, from the TEMP directory
	private String getLogPath()
	throws BjeException
	{
		try
		{
			if (this.logPath == null)
			{
				this.logPath = new StringBuffer(getEnvironmentValue(this.tempDirVariable));
				// A backslash separator is used, so TEMP=C:\Temp gives
				// C:\Temp\ExemploDiagnostico.txt.
				this.logPath.append("\\");
				this.logPath.append(this.fileName);
			}
		}
		catch(Exception e)
		{
			throw e;
		}		

		return this.logPath.toString();
	}
}
