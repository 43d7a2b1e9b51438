package com.daldezo.turf;

public class Medal {
    /** Stands in where no medal can be looked up. */
    public static final Medal UNKNOWN = new Medal(0, "", "", "");

    public final int id;
    public final String title;
    public final String message;
    public final String imageUrl;

    public Medal(int id, String title, String message, String imageUrl) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.imageUrl = imageUrl;
    }
}
