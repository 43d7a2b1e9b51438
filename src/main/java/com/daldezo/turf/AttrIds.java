/*
 * Holds two fixed integer attribute ids for toolbar height and style.
 */
package com.daldezo.turf;

public abstract class AttrIds {
    public static final int toolbarHeight = 2130772009;
    public static final int toolbarStyle = 2130772010;
}
