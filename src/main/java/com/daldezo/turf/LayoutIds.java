package com.daldezo.turf;

/**
 * Layout resource identifier constants; abstract, so never instantiated directly.
 */
public abstract class LayoutIds {
    public static final int toastLayout = 2131230930;
}
