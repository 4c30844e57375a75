/*
 * Helpers for reflective dispatch: turning module paths into class loader URLs, looking up cached
 * instances, and mapping a parameter's type name and string value to a signature class and an
 * argument.
 */
package altavo.bje;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class ReflectionHelper {

	/**
	 * Returns null when the file URI cannot be turned into a URL.
	 */
	public static URL toUrl(String path) {
		final File file = new File(path);
		try {			
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}
	
	/**
	 * Compares keys with equals, so the result matches a direct map lookup, null when the key is
	 * absent.
	 */
	public static Object findByKey(Map<String, Object> map, String key) {
		for(String k : map.keySet()) {
			if (k.equals(key))
				return map.get(key);
		}
		
		return null;
	}
	
	/**
	 * Only the eight listed names map to primitive classes; any other name yields the class of
	 * paramValue, which is String. Must agree with convertParamValue so arguments and signature
	 * line up.
	 */
	public static Class resolveParamType(String paramType, String paramValue) throws Exception {
	      
        try
        {
            if ("Integer".equals(paramType))
            {
                return Integer.TYPE;
            }
            else if ("Boolean".equals(paramType))
            {
                return Boolean.TYPE;
            }
            else if ("Byte".equals(paramType))
            {
                return Byte.TYPE;
            }
            else if ("Char".equals(paramType))
            {
                return Character.TYPE;
            }
            else if ("Short".equals(paramType))
            {
                return Short.TYPE;
            }
            else if ("Long".equals(paramType))
            {
                return Long.TYPE;
            }
            else if ("Float".equals(paramType))
            {
                return Float.TYPE;
            }
            else if ("Double".equals(paramType))
            {
                return Double.TYPE;
            }
            else
            {
                return paramValue.getClass();
            }
            
        }
        catch (Exception ex)
        {
            // Failures, such as a null paramValue reaching getClass, are rethrown as a plain
            // Exception carrying the original message.
            throw new Exception("Excecao getParamType " + ex.getMessage());
        }
        
    }
	
	/**
	 * Integer with 42 gives a boxed 42, which invoke unboxes for an int parameter; Char takes the
	 * first character, and unlisted types return the string unchanged.
	 */
	public static Object convertParamValue(String paramType, String paramValue) throws Exception {
		
        
        try
        {
            if ("Integer".equals(paramType))
            {
                return Integer.parseInt(paramValue);
            }
            else if ("Boolean".equals(paramType))
            {
                return Boolean.parseBoolean(paramValue);
            }
            else if ("Byte".equals(paramType))
            {
                return Byte.parseByte(paramValue);
            }
            else if ("Char".equals(paramType))
            {
                return paramValue.charAt(0);
            }
            else if ("Short".equals(paramType))
            {
                return Short.parseShort(paramValue);
            }
            else if ("Long".equals(paramType))
            {
                return Long.parseLong(paramValue);
            }
            else if ("Float".equals(paramType))
            {
                return Float.parseFloat(paramValue);
            }
            else if ("Double".equals(paramType))
            {
                return Double.parseDouble(paramValue);
            }
            
            return paramValue;
        }
        catch (Exception ex)
        {
            // Parse errors, such as Integer with abc or Char with an empty string, become a plain
            // Exception carrying the original message.
            throw new Exception("Excecao getParamValue " + ex.getMessage());
        }
    }
}
