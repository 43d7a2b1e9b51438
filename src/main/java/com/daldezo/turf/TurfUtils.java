package com.daldezo.turf;

/**
 * Empty abstract class; being abstract, it cannot be instantiated directly.
 */
public abstract class TurfUtils {
}
