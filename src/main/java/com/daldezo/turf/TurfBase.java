/*
 * An empty abstract class with no fields or methods of its own.
 */
package com.daldezo.turf;

public abstract class TurfBase {}
