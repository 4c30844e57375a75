/*
 * Static helpers for the request loop: reading one entry from the signature JSON file, looking up
 * cached instances, converting typed string parameters into reflective argument values and lookup
 * classes, and turning file paths into class-loader URLs. getParamValue and getParamClass are
 * called in pairs on the same type and value.
 */
package altavo.bje;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class ServerUtils {

    /**
     * Returns the key's value as a string, or null when the file is missing or unreadable, is not
     * a JSON object, or lacks the key; every error is swallowed.
     */
    public static String readSignature(String key) {
        String result = null;
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(SignatureVerifier.BJE_DIR.concat("BJEPS9JM_SignatureFiles.json"))));
            JsonElement elem = new JsonParser().parse(reader);
            JsonObject obj = elem.getAsJsonObject();

            if (obj.has(key)){
                result = obj.get(key).getAsString();
            }
            return result;
        } catch (Exception e) {
        }
        return result;
    }    
    
    /**
     * Scans the keys one by one using equals; for a present key it gives the same answer as
     * map.get, and otherwise it returns null.
     */
    public static Object getFromMap(Map<String, Object> map, String key) {
        for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();) {
            String next = iterator.next();
            if (next.equals(key)) {
                return map.get(key);
            }
        }
        return null;
    }
    
    /**
     * The eight recognised type names map to primitive classes, so the target method must declare
     * int, boolean and so on, not wrapper types. Any other type name uses the value's runtime
     * class, String. A null value fails here with an Exception prefixed "Excecao getParamType".
     */
    public static Class getParamClass(String paramType, String paramValue) throws Exception {
        try {
            if ("Integer".equals(paramType)) {
                return int.class;
            }
            if ("Boolean".equals(paramType)) {
                return boolean.class;
            }
            if ("Byte".equals(paramType)) {
                return byte.class;
            }
            if ("Char".equals(paramType)) {
                return char.class;
            }
            if ("Short".equals(paramType)) {
                return short.class;
            }
            if ("Long".equals(paramType)) {
                return long.class;
            }
            if ("Float".equals(paramType)) {
                return float.class;
            }
            if ("Double".equals(paramType)) {
                return double.class;
            }
            return paramValue.getClass();
        } catch (Exception e) {
            throw new Exception("Excecao getParamType " + e.getMessage());
        }
    }

    /**
     * Returns boxed values, which Method.invoke unboxes for the primitive parameters chosen by
     * getParamClass; parse errors, such as "abc" as Integer, are rethrown as an Exception prefixed
     * "Excecao getParamValue".
     */
    public static Object getParamValue(String paramType, String paramValue) throws Exception {
        try {
            if ("Integer".equals(paramType)) {
                return Integer.parseInt(paramValue);
            }
            if ("Boolean".equals(paramType)) {
                // parseBoolean never fails: anything other than true, in any letter case, gives
                // false.
                return Boolean.parseBoolean(paramValue);
            }
            if ("Byte".equals(paramType)) {
                return Byte.parseByte(paramValue);
            }
            if ("Char".equals(paramType)) {
                // Only the first character is used, so "xyz" gives 'x'; an empty string fails.
                return paramValue.charAt(0);
            }
            if ("Short".equals(paramType)) {
                return Short.parseShort(paramValue);
            }
            if ("Long".equals(paramType)) {
                return Long.parseLong(paramValue);
            }
            if ("Float".equals(paramType)) {
                return Float.parseFloat(paramValue);
            }
            if ("Double".equals(paramType)) {
                return Double.parseDouble(paramValue);
            }
            // An unknown or missing type passes the string through unchanged.
            return paramValue;
        } catch (Exception e) {
            throw new Exception("Excecao getParamValue " + e.getMessage());
        }
    }

    /**
     * Builds a file: URL from the absolute path; an existing directory gets a trailing slash,
     * which URLClassLoader reads as a directory entry. Returns null on MalformedURLException.
     */
    public static URL fileToUrl(String path) {
        File file = new File(path);
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
