/*
 * Declares an empty final class that cannot be instantiated.
 */
package com.example.flutter_mpv_player;

public final class R_2 {
    private R_2() {}
}
