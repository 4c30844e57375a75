package altavo.bje.addonsserver.converters;

/**
 * One argument of a method request: its type name and its value as text.
 */
public class BJEPS9JM_Parameter {
  /**
   * Gson binds these fields by name to the JSON keys.
   */
  private String paramType;
  private String paramValue;

  public String getParamType() {
    return paramType;
  }

  public String getParamValue() {
    return paramValue;
  }
}
