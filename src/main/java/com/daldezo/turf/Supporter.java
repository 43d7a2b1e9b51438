package com.daldezo.turf;

/**
 * One supporter value row; extra and imageUrl may be null.
 */
public class Supporter {
    public final String name;
    public final String value;
    public final String extra;
    public final String imageUrl;

    public Supporter(String name, String value, String extra, String imageUrl) {
        this.name = name;
        this.value = value;
        this.extra = extra;
        this.imageUrl = imageUrl;
    }
}
