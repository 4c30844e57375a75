/*
 * Lazily resolves an application version string and caches it in a static field. The first
 * resolution prefers the "solutionVersion" value from ServerUtils.readSignature and falls back to
 * the VERSAO entry of a bundled properties file. An IOException while loading that file yields the
 * empty string.
 */
package altavo.bje;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class VersionInfo {
	private static String version = null;

	private Properties properties;

	public static String getVersion() {
		if (version == null) {
			version = new VersionInfo().resolveVersion();
		}
		return version;
	}

	private String loadVersionFromProperties() {
		properties = new Properties();
		InputStream inStream = getClass().getClassLoader().getResourceAsStream("altavo/bje/resources/BJEPS9JM_version.properties");

		try {
			properties.load(inStream);
			inStream.close();
			// This also writes the static cache directly, so a fallback result is cached even when
			// it is reached through resolveVersion.
			version = properties.getProperty("VERSAO");
		} catch (IOException e) {
			version = "";
		}

		return version;
	}

	private String resolveVersion() {
		try {
			String solutionVersion = ServerUtils.readSignature("solutionVersion");
			if (solutionVersion != null) {
				return solutionVersion;
			} else {
				return loadVersionFromProperties();
			}
		} catch (Exception e) {
			return loadVersionFromProperties();
		}
	}
}
