/*
 * Two transport framing modes, FF5A and IAP2, also exposed as a Kotlin EnumEntries list built from
 * values().
 */
package com.api.location.bluetooth;

import kotlin.enums.EnumEntries;

/**
 * Transport framing modes.
 */
enum Framing {
    FF5A,
    IAP2;

    public static EnumEntries<Framing> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
