/*
 * Stand-in for the browser Java plug-in's netscape.javascript.JSObject: the members that the parts call,
 * call and getWindow(Applet), which returns the window of the stand-in page (stubs.AppletPage) that
 * hosts the applet, and throws JSException for an applet that no page hosts.
 */
package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;

import stubs.AppletPage;

/**
 * Lacks the plug-in's eval, getMember and setMember.
 */
public abstract class JSObject {

	protected JSObject() {
	}

	public abstract Object call(String methodName, Object... args) throws JSException;

	public static JSObject getWindow(Applet applet) throws JSException {
		AppletContext context = null;
		try {
			context = applet.getAppletContext();
		} catch (NullPointerException e) {
			// no AppletStub: the applet is not hosted by a page
		}
		if (context instanceof AppletPage) {
			return ((AppletPage) context).getWindow();
		}
		throw new JSException("No page hosts this applet");
	}
}
