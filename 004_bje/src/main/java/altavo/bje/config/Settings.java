package altavo.bje.config;

/**
 * Compile-time switches; both off keeps debug and trace output silent.
 */
public class Settings {
  // show debug info
  public final static boolean DEBUG = false;
  // show trace info
  public final static boolean TRACE = false;
}
