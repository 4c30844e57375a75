/*
 * Reads the application version from a bundled properties resource once and caches it in a static
 * field for later calls.
 */
package altavo.bje;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class VersionLoader {
    private Properties properties;

    // cached version
    private static String version = null;

    public static String getVersion() {
        // If the properties have no VERSAO key, version stays null, so the next call loads the
        // resource again. An IOException caches an empty string instead.
        if (version == null)
            version = new VersionLoader().loadVersion();
        return version;
    }

    private String loadVersion() {
        properties = new Properties();

        InputStream in = getClass().getClassLoader().getResourceAsStream("altavo/bje/resources/BJEPS9JM_version.properties");

        try {
            properties.load(in);
            in.close();
            version = properties.getProperty("VERSAO");
        } catch (IOException e) {
            version = "";
        }

        return version;
    }
}
