/*
 * Stand-in for the web page that hosted an applet in the browser's Java plug-in. It creates the applet
 * class named on its command line, gives it an AppletStub with the <param> values given as name=value,
 * calls init() and start(), then calls the named public methods with their arguments in order on that
 * one instance, as a page script does, and prints each result. Page functions that the applet calls
 * through JSObject.getWindow(applet).call(...) are printed.
 *
 * Usage: AppletPage CLASS [name=value ...] [-- method [arg ...]] ...
 * Arguments are converted to the method's parameter types (a String[] is given comma-separated);
 * the word null gives null.
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import netscape.javascript.JSObject;

public class AppletPage implements AppletStub, AppletContext {

	private final Map<String, String> params = new HashMap<String, String>();
	private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
	private Applet applet;

	private final JSObject window = new JSObject() {
		public Object call(String methodName, Object... args) {
			System.out.println("page call: " + methodName + "(" + list(args) + ")");
			// Returns null for every page function, where the browser plug-in gives back the
			// JavaScript function's result.
			return null;
		}
	};

	public static void main(String[] args) throws Exception {
		int i = 1;
		while (i < args.length && !args[i].equals("--")) {
			i++;
		}
		AppletPage page = new AppletPage();
		page.load(args[0], java.util.Arrays.copyOfRange(args, 1, i));
		while (i < args.length) {
			List<String> call = new ArrayList<String>();
			for (i++; i < args.length && !args[i].equals("--"); i++) {
				call.add(args[i]);
			}
			if (!call.isEmpty()) {
				page.call(call.get(0), call.subList(1, call.size()).toArray(new String[0]));
			}
		}
		System.exit(0);
	}

	public JSObject getWindow() {
		return window;
	}

	public Applet load(String className, String... parameters) throws Exception {
		for (String parameter : parameters) {
			int eq = parameter.indexOf('=');
			params.put(parameter.substring(0, eq), parameter.substring(eq + 1));
		}
		applet = (Applet) Class.forName(className).getConstructor().newInstance();
		applet.setStub(this);
		applet.init();
		applet.start();
		return applet;
	}

	public Object call(String name, String... args) throws Exception {
		for (Method method : applet.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++) {
					values[i] = convert(args[i], method.getParameterTypes()[i]);
				}
				try {
					Object result = method.invoke(applet, values);
					System.out.println(name + "(" + list(args) + ") = " + text(result));
					return result;
				} catch (InvocationTargetException e) {
					System.out.println(name + "(" + list(args) + ") threw " + e.getCause());
					return e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name + " with " + args.length + " arguments");
	}

	static Object convert(String value, Class<?> type) {
		if (value.equals("null") && !type.isPrimitive()) {
			return null;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.decode(value);
		}
		if (type == long.class || type == Long.class) {
			return Long.decode(value);
		}
		if (type == short.class || type == Short.class) {
			return Short.decode(value);
		}
		if (type == byte.class || type == Byte.class) {
			return Byte.decode(value);
		}
		if (type == char.class || type == Character.class) {
			return value.charAt(0);
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(value);
		}
		if (type == String[].class) {
			return value.split(",");
		}
		return value;
	}

	static String list(Object[] args) {
		String text = text(args);
		return text.substring(1, text.length() - 1);
	}

	static String text(Object value) {
		if (value == null) {
			return "null";
		}
		if (value.getClass().isArray()) {
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < Array.getLength(value); i++) {
				sb.append(i > 0 ? ", " : "").append(text(Array.get(value, i)));
			}
			return sb.append("]").toString();
		}
		if (value instanceof String) {
			return "\"" + value + "\"";
		}
		if (value instanceof Number || value instanceof Boolean || value instanceof Character
				|| value.getClass().isEnum() || hasOwnToString(value)) {
			return value.toString();
		}
		StringBuilder sb = new StringBuilder(value.getClass().getSimpleName()).append(" {");
		String sep = " ";
		for (Field field : value.getClass().getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				try {
					Object fieldValue = field.get(value);
					if (fieldValue != null && !"".equals(fieldValue)) {
						sb.append(sep).append(field.getName()).append('=').append(text(fieldValue));
						sep = ", ";
					}
				} catch (IllegalAccessException e) {
					// not readable: left out
				}
			}
		}
		return sb.append(" }").toString();
	}

	private static boolean hasOwnToString(Object value) {
		try {
			return value.getClass().getMethod("toString").getDeclaringClass() != Object.class;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	// AppletStub

	public boolean isActive() {
		// True even during init, unlike the plug-in, which marks an applet active only just before
		// start is called.
		return true;
	}

	public URL getDocumentBase() {
		// The working folder, the same as the code base, where the plug-in gives the URL of the
		// page itself.
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return new File(".").getAbsoluteFile().toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext

	public AudioClip getAudioClip(URL url) {
		// No clip is ever loaded: null for any URL, where the plug-in returns an AudioClip.
		return null;
	}

	public Image getImage(URL url) {
		// Null for any URL, where the plug-in returns an Image.
		return null;
	}

	public Applet getApplet(String name) {
		// The name is ignored, so the one applet comes back for any name, where the plug-in gives
		// null for a name that no applet on the page has.
		return applet;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		// Only prints the URL; no document is opened.
		System.out.println("page shows " + url);
	}

	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	public void showStatus(String status) {
		System.out.println("page status: " + status);
	}

	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
