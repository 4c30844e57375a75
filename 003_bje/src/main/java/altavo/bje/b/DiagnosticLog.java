/*
 * Appends diagnostic lines to a text file in the directory named by the TEMP environment variable,
 * printing each line to standard output first when the flag allows. The file path is built on the
 * first write and cached in a field, so later changes to TEMP are not seen by this instance.
 */
package altavo.bje.b;

import altavo.bje.a.BjeException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class DiagnosticLog {
	private final String ENV_TEMP = "TEMP";  
	
	private boolean printToConsole = true;
	
	private final String logFileName = "BanrisulDiagnostico.txt";
	
	private StringBuffer path = null;	
	
	public void writeLine (String line) throws BjeException, IOException {
		PrintWriter p = null;
		
		try {
			if (printToConsole) {
				System.out.println(line);	
			}
			
			// The FileWriter opens in append mode, so output from earlier runs is kept, and a new
			// writer is opened and closed for every line.
			p = new PrintWriter (new BufferedWriter (new FileWriter(this.getLogFilePath(), true)));
			p.println(line);
			p.close();
		} catch (Exception e) {
			throw e;
		}
	}
	
	private String getEnvironmentVariable (String name) throws BjeException {
		try {
			String retorno = System.getenv(name);
			
			// System.getenv returns null when the variable is unset, and that case becomes a
			// BjeException so callers see one exception type.
			if (retorno == null) {
				throw new BjeException ("Inexistencia da variavel solicitada.");	
			}
				
			return retorno;	
		} catch (NullPointerException npe) {
			throw new BjeException ("Variavel de ambiente nao informada.", npe);
		} catch (SecurityException se) {
			throw new BjeException ("Problemas de restricao nas variaveis de ambiente.", se);
		}
	}
	
	private String getLogFilePath() throws BjeException {
		try {			
			if (this.path == null) {
				this.path = new StringBuffer();
				this.path.append(getEnvironmentVariable(ENV_TEMP));
				// A backslash joins the TEMP directory and the file name.
				this.path.append("\\");
				this.path.append(logFileName);
			}			
		} catch (Exception e) {
			throw e;
		}
		
		return this.path.toString();
	}
	
}
