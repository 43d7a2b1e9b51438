/*
 * Three kinds of version, with entries holding the constants in declaration order.
 */
package util.throwable;

import kotlin.enums.EnumEntries;

public enum VersionComponent {
    LANGUAGE_VERSION,
    COMPILER_VERSION,
    API_VERSION;


    private static final EnumEntries<VersionComponent> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
