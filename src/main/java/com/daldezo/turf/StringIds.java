/*
 * Fixed integer string resource ids for a close label and service texts.
 */
package com.daldezo.turf;

public abstract class StringIds {
    public static final int close = 2131689568;
    public static final int serviceText = 2131689607;
    public static final int serviceTitle = 2131689851;
}
