package com.example.flutter_mpv_player.mpv

/** Playback state of an MpvPlayer; mirrors AndroidPlayer.State one to one. */
enum class PlayerState { IDLE, PREPARING, PREPARED, PLAYING, PAUSED, STOPPED, ERROR }
