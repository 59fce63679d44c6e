package com.example.flutter_mpv_player.mpv

/** The engine an MpvPlayer plays through; NATIVEAVVIDEO is the default. */
enum class PlayerType { MPV, ANDROID, NATIVEAVVIDEO }
