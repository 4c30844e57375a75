/*
 * Tests the 002 server helpers: parameter conversion that feeds a reflective call, reading one key
 * of the signature manifest JSON, the version string, and the installation check, which refuses an
 * absent signature and one signed by another root.
 */
package altavo.bje;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import altavo.bje.addonsserver.error.AddonsServerException;
import altavo.bje.testpki.OtherRootInstallation;

/** What 002 does differently from 004, behind its installation check, and the check itself. */
public class BJEPS9JM_AddonsServerTest {

	/** A module class as a signed jar would hold it. */
	public static class Module {
		public String describe(String name, long count, char mark, double rate) {
			return name + count + mark + rate;
		}
	}

	@Test
	public void parameterConversionsFeedTheReflectiveCall() throws Exception {
		String[][] parameters = { { "String", "n" }, { "Long", "12" }, { "Char", "x" }, { "Double", "0.5" } };
		Class<?>[] types = new Class<?>[parameters.length];
		Object[] values = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			values[i] = ServerUtils.getParamValue(parameters[i][0], parameters[i][1]);
			// Long, Char and Double resolve to primitive classes, which getDeclaredMethod needs to
			// find describe(String, long, char, double).
			types[i] = ServerUtils.getParamClass(parameters[i][0], parameters[i][1]);
		}
		assertArrayEquals(new Class<?>[] { String.class, long.class, char.class, double.class }, types);
		// "n" + 12 + 'x' + 0.5 concatenates to "n12x0.5".
		assertEquals("n12x0.5", Module.class.getDeclaredMethod("describe", types).invoke(new Module(), values));
	}

	@Test
	public void readSignatureReadsAKeyOfTheManifest() throws Exception {
		File manifest = new File(SignatureVerifier.BJE_DIR + "BJEPS9JM_SignatureFiles.json");
		// Deleting the manifest first makes readSignature return null. Once the manifest is
		// written, a present key returns its text and an absent key returns null.
		manifest.delete();
		assertNull(ServerUtils.readSignature("rdsh"));
		try (FileOutputStream out = new FileOutputStream(manifest)) {
			out.write("{\"files\":[],\"rdsh\":\"true\"}".getBytes("UTF-8"));
		}
		assertEquals("true", ServerUtils.readSignature("rdsh"));
		assertNull(ServerUtils.readSignature("solutionVersion"));
	}

	@Test
	public void getVersionAnswersThePartsVersion() {
		assertEquals("1.0", VersionInfo.getVersion());
	}

	@Test
	public void verifyRefusesAbsentFilesAndAnotherRoot() throws Exception {
		// With the p7b removed the check fails with 999001. With files written under another root
		// it fails with 999002.
		new File(SignatureVerifier.BJE_DIR + "BJEPS9JM_SignatureFiles.p7b").delete();
		try {
			new SignatureVerifier().verify();
			fail("an absent installation passed");
		} catch (AddonsServerException e) {
			assertEquals("999001", e.getMessage());
		}
		OtherRootInstallation.write(SignatureVerifier.BJE_DIR);
		try {
			new SignatureVerifier().verify();
			fail("an installation signed by another root passed");
		} catch (AddonsServerException e) {
			assertEquals("999002", e.getMessage());
		}
	}
}
