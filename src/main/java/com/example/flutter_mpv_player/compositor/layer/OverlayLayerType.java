/*
 * Lists five kinds of overlay layer and exposes them as a Kotlin EnumEntries list built once from
 * values().
 */
package com.example.flutter_mpv_player.compositor.layer;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OverlayLayerType {
    TEXT,
    STICKER,
    OVERLAY_VIDEO,
    FILTER,
    EFFECT;

    private static final EnumEntries<OverlayLayerType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<OverlayLayerType> getEntries() {
        return $ENTRIES;
    }
}
