/*
 * Converts between JSON text and objects with a default Gson instance: parseJson reads a string
 * into BJEPS9JM_JsonParseObject, and toJson2 serializes any object.
 */
package altavo.bje.addonsserver.converters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonConverter {
  public static BJEPS9JM_JsonParseObject parseJson(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, BJEPS9JM_JsonParseObject.class);
  }

  public static <T> String toJson2(Object object) {
    Gson gson = (new GsonBuilder()).create();
    return gson.toJson(object);
  }
}
