/*
 * Loads the applet on an AppletPage with an OnAppletLoadHandler parameter, then checks that init
 * called that page function and that getJavaVersion returns this JVM's java.version.
 */
package altavo.bje.JavaDiagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import stubs.AppletPage;

public class BJESZ2JM_JavaDiagnosticsAppletTest {

	@Test
	public void initCallsTheLoadHandlerAndGetJavaVersionAnswers() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// AppletPage prints every page call to System.out, so output is captured to see the
		// callback; finally restores the real stream even if loading throws.
		System.setOut(new PrintStream(printed, true));
		Object version;
		try {
			AppletPage page = new AppletPage();
			page.load(BJESZ2JM_JavaDiagnosticsApplet.class.getName(), "OnAppletLoadHandler=onJavaLoaded");
			version = page.call("getJavaVersion");
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("page call: onJavaLoaded()"));
		assertEquals(System.getProperty("java.version"), version);
	}
}
