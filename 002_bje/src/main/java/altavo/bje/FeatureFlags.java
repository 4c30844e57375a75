package altavo.bje;

/**
 * This class centralizes the state of feature flags.
 */
public class FeatureFlags {

    /**
     * Compile-time constants get inlined into the classes that use them, so changing one requires
     * recompiling those classes.
     */
    public static final boolean flagOne = false;
    public static final boolean flagTwo = false;
    public static final boolean flagThree = false;

}
