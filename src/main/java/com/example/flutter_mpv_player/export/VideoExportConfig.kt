/*
 * Immutable settings for one video export; only the output path and frame size have no defaults.
 */
package com.example.flutter_mpv_player.export

data class VideoExportConfig(
  val outputPath: String,
  val width: Int,
  val height: Int,
  val fps: Int = 30,
  val bitrate: Int = 8_000_000,
  val codec: String = "H264",
  val iFrameIntervalSec: Int = 1
)
