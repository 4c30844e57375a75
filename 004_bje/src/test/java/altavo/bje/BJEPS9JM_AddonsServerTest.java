/*
 * Follows a request through its path: a framed body is unwrapped and parsed, its parameters are
 * converted into types and values, a module method or field is reached reflectively, and the
 * result is written out as JSON. The class also tests the version string, the installation
 * signature check and the browser watcher, which should exit only once its browser process is
 * gone.
 */
package altavo.bje;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import altavo.bje.addonsserver.converters.BJEPS9JM_JsonParseObject;
import altavo.bje.addonsserver.converters.BJEPS9JM_Parameter;
import altavo.bje.addonsserver.converters.JsonConverter;
import altavo.bje.addonsserver.error.AddonsServerException;
import altavo.bje.browser.BrowserWatcher;
import altavo.bje.testpki.OtherRootInstallation;

/** The request path that main joins, behind the installation check, and the check itself. */
public class BJEPS9JM_AddonsServerTest {

	/** A module class as a signed jar would hold it. */
	public static class Module {
		/**
		 * A public field, read with getField the way a field request would read it.
		 */
		public String greeting = "hello";

		public String repeat(String text, int times, boolean upper) {
			String result = "";
			for (int i = 0; i < times; i++) {
				result += upper ? text.toUpperCase() : text;
			}
			return result;
		}
	}

	/** The body of a frame, unwrapped as main unwraps it. */
	static BJEPS9JM_JsonParseObject unwrap(String body) {
		// Strips the frame's outer quotes, turns each \" into " and halves each doubled backslash.
		// For example, the frame "{\"a\":1}" becomes {"a":1}.
		final String s = body.substring(1, body.length() - 1);
		return JsonConverter.parseJson(s.replaceAll("\\\\\"", "\"").replaceAll("\\\\\\\\", "\\\\").trim());
	}

	@Test
	public void aFramedRequestIsParsedIntoItsFields() {
		BJEPS9JM_JsonParseObject request = unwrap("\"{\\\"browser\\\":\\\"firefox\\\",\\\"component\\\":\\\"m.jar\\\","
				+ "\\\"className\\\":\\\"a.B\\\",\\\"elementType\\\":\\\"method\\\",\\\"element\\\":\\\"run\\\","
				+ "\\\"parameters\\\":[{\\\"paramType\\\":\\\"Integer\\\",\\\"paramValue\\\":\\\"7\\\"},"
				+ "{\\\"paramType\\\":\\\"String\\\",\\\"paramValue\\\":\\\"C:\\\\\\\\x\\\"}]}\"");
		assertEquals("firefox", request.getBrowser());
		assertEquals("m.jar", request.getComponent());
		assertEquals("a.B", request.getClassName());
		assertEquals("method", request.getElementType());
		assertEquals("run", request.getElement());
		assertEquals(2, request.getParameters().length);
		assertEquals("Integer", request.getParameters()[0].getParamType());
		assertEquals("C:\\x", request.getParameters()[1].getParamValue());
	}

	@Test
	public void aMethodRequestCallsTheModuleWithConvertedParameters() throws Exception {
		BJEPS9JM_JsonParseObject request = unwrap("\"{\\\"component\\\":\\\"m.jar\\\",\\\"className\\\":\\\"a.B\\\","
				+ "\\\"elementType\\\":\\\"method\\\",\\\"element\\\":\\\"repeat\\\",\\\"parameters\\\":["
				+ "{\\\"paramType\\\":\\\"String\\\",\\\"paramValue\\\":\\\"ab\\\"},"
				+ "{\\\"paramType\\\":\\\"Integer\\\",\\\"paramValue\\\":\\\"3\\\"},"
				+ "{\\\"paramType\\\":\\\"Boolean\\\",\\\"paramValue\\\":\\\"true\\\"}]}\"");
		BJEPS9JM_Parameter[] parameters = request.getParameters();
		Class<?>[] types = new Class<?>[parameters.length];
		Object[] values = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			// Integer and Boolean resolve to int and boolean, so getDeclaredMethod finds
			// repeat(String, int, boolean).
			values[i] = ReflectionHelper.convertParamValue(parameters[i].getParamType(), parameters[i].getParamValue());
			types[i] = ReflectionHelper.resolveParamType(parameters[i].getParamType(), parameters[i].getParamValue());
		}
		assertArrayEquals(new Class<?>[] { String.class, int.class, boolean.class }, types);
		Object result = Module.class.getDeclaredMethod(request.getElement(), types).invoke(new Module(), values);
		// "ab" upper-cased three times gives ABABAB, which toJson2 writes as a quoted JSON string.
		assertEquals("\"ABABAB\"", JsonConverter.toJson2(result));
		assertEquals("\"hello\"", JsonConverter.toJson2(Module.class.getField("greeting").get(new Module())));
	}

	@Test
	public void eachPrimitiveParamTypeIsConverted() throws Exception {
		String[][] cases = { { "Byte", "5" }, { "Char", "c" }, { "Short", "6" }, { "Long", "7" }, { "Float", "1.5" },
				{ "Double", "2.5" } };
		Class<?>[] classes = { byte.class, char.class, short.class, long.class, float.class, double.class };
		Object[] values = { (byte) 5, 'c', (short) 6, 7L, 1.5f, 2.5 };
		for (int i = 0; i < cases.length; i++) {
			assertEquals(classes[i], ReflectionHelper.resolveParamType(cases[i][0], cases[i][1]));
			assertEquals(values[i], ReflectionHelper.convertParamValue(cases[i][0], cases[i][1]));
		}
		// A type name that is not recognised resolves to String.class.
		assertEquals(String.class, ReflectionHelper.resolveParamType("Whatever", "x"));
	}

	@Test
	public void getPackageVersionAnswersThePartsVersion() {
		assertEquals("1.0", VersionLoader.getVersion());
	}

	@Test
	public void theInstallationCheckRefusesAbsentFilesAndAnotherRoot() throws Exception {
		// Same rule as the 002 check: an absent p7b fails with 999001, and another root fails with
		// 999002.
		new File(SignatureVerifier.defaultInstallDir + "BJEPS9JM_SignatureFiles.p7b").delete();
		try {
			new SignatureVerifier().verifyInstallation();
			fail("an absent installation passed");
		} catch (AddonsServerException e) {
			assertEquals("999001", e.getMessage());
		}
		OtherRootInstallation.write(SignatureVerifier.defaultInstallDir);
		try {
			new SignatureVerifier().verifyInstallation();
			fail("an installation signed by another root passed");
		} catch (AddonsServerException e) {
			assertEquals("999002", e.getMessage());
		}
	}

	@Test
	public void theBrowserWatcherExitsOnlyWhenTheBrowserIsGone() throws Exception {
		SecurityManager before = System.getSecurityManager();
		final List<Integer> exits = new CopyOnWriteArrayList<Integer>();
		// Each System.exit is recorded and then blocked with a SecurityException, so the watcher's
		// exit is seen without ending the test JVM. Every other permission is allowed.
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit");
			}

			public void checkPermission(Permission perm) {
			}
		});
		try {
			// A name that matches a running process, here the JVM, keeps the watcher going: after
			// two seconds nothing has exited and it is not done.
			BrowserWatcher running = new BrowserWatcher("java");
			running.execute();
			Thread.sleep(2000);
			assertEquals(Collections.emptyList(), exits);
			assertFalse(running.isDone());
			BrowserWatcher gone = new BrowserWatcher("no-such-browser-here");
			gone.execute();
			// For a process name that is absent, the watcher finishes, get returns null, and
			// exactly one exit with status 0 is recorded.
			assertNull(gone.get());
			assertEquals(Arrays.asList(0), exits);
			// cancel(true) interrupts the running watcher so that it does not outlive the test.
			running.cancel(true);
			assertTrue(running.isDone());
		} finally {
			// Restores the previous security manager even when an assertion fails.
			System.setSecurityManager(before);
		}
	}
}
