package resources;

/**
 * Holds constants only. Being abstract, it cannot be instantiated itself.
 */
public abstract class StringIds {
    // Raw resource id
    public static final int textId = 2131755203;
}
