/*
 * Declares three retention levels and keeps a Kotlin EnumEntries view of values().
 */
package annotations;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum AnnotationRetention {
    SOURCE,

    BINARY,

    RUNTIME;

    static private final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
