/*
 * Describes one zone type: a numeric value, title, description and image URL, all fixed at
 * construction.
 */
package com.daldezo.turf;

public class ZoneType {
    /** 0 means the type has no image. */
    public final int value;
    public final String title;
    public final String description;
    public final String imageUrl;

    public ZoneType(int value, String title, String description, String imageUrl) {
        this.value = value;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
    }
}
