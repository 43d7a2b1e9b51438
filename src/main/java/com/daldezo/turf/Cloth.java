package com.daldezo.turf;

/**
 * One wardrobe item as the engine lists it; nothing reads its contents.
 */
public class Cloth {
}
