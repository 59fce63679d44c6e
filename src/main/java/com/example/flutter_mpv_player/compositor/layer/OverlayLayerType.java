package com.example.flutter_mpv_player.compositor.layer;

import K3.a_2;
import K3.b_2;

public enum OverlayLayerType {
    TEXT,
    STICKER,
    OVERLAY_VIDEO,
    FILTER,
    EFFECT;

    /**
     * Built once from values(), so this list follows the declaration order of the constants.
     */
    private static final a_2 $ENTRIES = b_2.a(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
