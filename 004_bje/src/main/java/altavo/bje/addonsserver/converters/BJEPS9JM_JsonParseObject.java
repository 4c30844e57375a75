/*
 * Holds one request from the browser extension: the component, class, element and element type to
 * reach, with its parameters. The fields have no setters, so only the JSON conversion sets them.
 */
package altavo.bje.addonsserver.converters;

/**
 * A request of the browser extension, filled by Gson from the request JSON.
 */
public class BJEPS9JM_JsonParseObject {
  private String transactionId;
  private String browser;
  private String component;
  private String className;
  private String elementType;
  private String element;
  /**
   * The parameters, in call order, each with a type name and its value as text.
   */
  private BJEPS9JM_Parameter[] parameters;

  public String getTransactionId() {
    return transactionId;
  }

  public String getBrowser() {
    return browser;
  }

  public String getComponent() {
    return component;
  }

  public String getClassName() {
    return className;
  }

  public String getElementType() {
    return elementType;
  }

  public String getElement() {
    return element;
  }

  public BJEPS9JM_Parameter[] getParameters() {
    return parameters;
  }
}
