package resources;

/**
 * Holds constants only. Being abstract, it cannot be instantiated itself.
 */
public abstract class LayoutIds {
    // Raw resource id
    public static final int layout = 2130968742;
}
