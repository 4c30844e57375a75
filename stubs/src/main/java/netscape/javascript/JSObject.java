/*
 * Stand-in for the browser Java plug-in's netscape.javascript.JSObject: the abstract members of JDK's
 * class plus getWindow(Applet), which returns the window of the stand-in page (stubs.AppletPage) that
 * hosts the applet, and throws JSException for an applet that no page hosts.
 */
package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;

import stubs.AppletPage;

public abstract class JSObject {

	protected JSObject() {
	}

	public abstract Object call(String methodName, Object... args) throws JSException;

	public abstract Object eval(String s) throws JSException;

	public abstract Object getMember(String name) throws JSException;

	public abstract void setMember(String name, Object value) throws JSException;

	public abstract void removeMember(String name) throws JSException;

	public abstract Object getSlot(int index) throws JSException;

	public abstract void setSlot(int index, Object value) throws JSException;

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
