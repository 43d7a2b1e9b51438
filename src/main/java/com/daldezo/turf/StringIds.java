package com.daldezo.turf;

/**
 * String resource identifier constants kept as plain integers; abstract, not instantiated.
 */
public abstract class StringIds {
    public static final int splashTitle = 2131689568;
    public static final int settingsTitle = 2131689607;
    public static final int channelTitle = 2131689851;
}
