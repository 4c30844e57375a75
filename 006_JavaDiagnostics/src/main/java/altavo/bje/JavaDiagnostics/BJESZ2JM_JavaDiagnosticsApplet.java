/*
 * Applet that, on init, calls the page function named by its OnAppletLoadHandler parameter and
 * lets page script read the running Java version.
 */
package altavo.bje.JavaDiagnostics;

import java.applet.Applet;

import netscape.javascript.JSObject;

public class BJESZ2JM_JavaDiagnosticsApplet extends Applet {
	
	private static final long	serialVersionUID	= 1L;

	public void init()
	{
		JSObject jso			= null;
		
		try {
			jso					= JSObject.getWindow(this);
			String	sOnAppletLoadHandler = getParameter("OnAppletLoadHandler");
			if (sOnAppletLoadHandler != null) {
				jso.call(sOnAppletLoadHandler, new String[]{});
			}
			
		} catch (Exception e) {
			// Any failure is only printed, so init still completes.
			e.printStackTrace();
		}
	}
	
	public String getJavaVersion()
	{
		return System.getProperty("java.version");
	}
}
