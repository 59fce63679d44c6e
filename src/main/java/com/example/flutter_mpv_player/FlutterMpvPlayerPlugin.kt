/*
 * Routes Flutter method-channel calls to one MpvVideoTrackManager and sends each outcome back to
 * Dart. onAttachedToEngine opens the channel and stores the application context and texture
 * registry. createVideoTrackManager uses those two fields to build the manager and returns its
 * texture id. Every track, playback, layout, status and export branch replies with an error while
 * the manager field is null. The add calls fill defaults for optional keys, while the set calls
 * pass absent keys through as null. Export runs on a worker thread and posts its reply to the main
 * looper, and detaching clears the handler and disposes the manager.
 */
package com.example.flutter_mpv_player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.flutter_mpv_player.manager.MpvVideoTrackManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.view.TextureRegistry

/**
 * The Flutter engine calls onAttachedToEngine first, then onMethodCall for each call arriving on
 * the channel, and onDetachedFromEngine at teardown. The class holds no state beyond the fields
 * below, and the manager is the only one that changes after attachment.
 */
class FlutterMpvPlayerPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Assigned in onAttachedToEngine and read only when createVideoTrackManager builds the manager.
   * It is the application context, so it is not tied to any one activity.
   */
  private lateinit var context: Context
  /**
   * Handed to the manager at creation. The manager's texture id, returned by
   * createVideoTrackManager, is what the Dart side uses to show the output.
   */
  private lateinit var textureRegistry: TextureRegistry
  
  // Video Track Manager
  private var videoTrackManager: MpvVideoTrackManager? = null

  /**
   * Must finish before any call arrives, because createVideoTrackManager reads the lateinit
   * context and textureRegistry. Reading either one earlier throws
   * UninitializedPropertyAccessException.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    try {
      // The channel name must match the one the Dart side opens, or its calls never reach this
      // handler.
      channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_mpv_player")
      channel.setMethodCallHandler(this)
      context = flutterPluginBinding.applicationContext
      textureRegistry = flutterPluginBinding.textureRegistry
      
      Log.d("FlutterMpvPlayerPlugin", "Plugin attached to engine successfully")
    } catch (e: Exception) {
      Log.e("FlutterMpvPlayerPlugin", "Failed to attach plugin to engine", e)
      // After logging, the exception is rethrown so the engine sees the failed attachment and the
      // plugin does not run half set up.
      throw e
    }
  }
  
  /**
   * Every matched branch sends its reply and returns, so only unknown method names reach the
   * second when and get notImplemented. videoTrackManager is a mutable property, so Kotlin cannot
   * smart-cast it after the null check, and each use writes !!. A missing key makes call.argument
   * return null, and the ?: defaults and null checks below rely on that.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    // Handle Video Track Manager method calls
    when (call.method) {
      "getCurrentPosition" -> {
        // Returns whatever the manager reports as the current position. Before
        // createVideoTrackManager has succeeded, the call gets TRACK_MANAGER_NOT_FOUND instead.
        if (videoTrackManager != null) {
          result.success(videoTrackManager!!.getCurrentPosition())
        } else {
          result.error("TRACK_MANAGER_NOT_FOUND", "Video track manager not initialized", null)
        }
        return
      }
      "addMainVideo" -> {
        // trackId, trackType, filePath and duration are required, and every other key falls back
        // to a default below. Numeric keys are read as Double, so the caller sends them as
        // floating-point values.
        val trackId = call.argument<String>("trackId")
        val trackType = call.argument<String>("trackType")
        val filePath = call.argument<String>("filePath")
        val duration = call.argument<Double>("duration")
        // The trim and start values default to 0.0 when their key is absent or its value is null.
        val startTime = call.argument<Double>("startTime") ?: 0.0
        val trimStart = call.argument<Double>("trimStart") ?: 0.0
        val trimEnd = call.argument<Double>("trimEnd") ?: 0.0
        
        // PiP 속성들
        val x = (call.argument<Double>("x") ?: 960.0).toFloat()
        val y = (call.argument<Double>("y") ?: 540.0).toFloat()
        // The position, size and alpha defaults above apply per key. A call that sends only
        // width=640.0 still gets x=960, y=540, height=1080 and alpha=1. Each value is narrowed to
        // Float for the manager.
        val width = (call.argument<Double>("width") ?: 1920.0).toFloat()
        val height = (call.argument<Double>("height") ?: 1080.0).toFloat()
        val alpha = (call.argument<Double>("alpha") ?: 1.0).toFloat()
        val selected = call.argument<Boolean>("selected") ?: false
        
        // 추가 속성들
        val audioEnabled = call.argument<Boolean>("audioEnabled") ?: true
        // audioEnabled, on the line above, defaults to true, so a video added without audio keys
        // plays its sound at volume 1.0.
        val audioVolume = (call.argument<Double>("audioVolume") ?: 1.0).toFloat()
        val rotation = (call.argument<Double>("rotation") ?: 0.0).toFloat()
        
        android.util.Log.d("FlutterMpvPlayerPlugin", "🔊 addMainVideo: trackId=$trackId, audioEnabled=$audioEnabled, audioVolume=$audioVolume")
        
        // A single check covers all four required values and the manager. Any one of them missing
        // gives the same INVALID_ARGUMENT reply, and the manager is not called.
        if (trackId != null && trackType != null && filePath != null && duration != null && videoTrackManager != null) {
          // The arguments are positional and duration comes before startTime here. Both are
          // Double, so swapping them would still compile.
          result.success(videoTrackManager!!.addMainVideo(trackId, trackType, filePath, duration, startTime, trimStart, trimEnd, x, y, width, height, alpha, selected, audioEnabled, audioVolume, rotation))
        } else {
          result.error("INVALID_ARGUMENT", "Required arguments missing (trackId, trackType, filePath, duration) or track manager not initialized", null)
        }
        return
      }
      "setVideoTrackProperties" -> {
        // Only trackId is required. Every other key is optional and reaches the manager as null
        // when absent, with Double values narrowed to Float through ?. so that null stays null.
        val trackId = call.argument<String>("trackId")
        val filePath = call.argument<String>("filePath")
        val trackType = call.argument<String>("trackType")
        val startTime = call.argument<Double>("startTime")
        val duration = call.argument<Double>("duration")
        val selected = call.argument<Boolean>("selected")
        // argument<Double?> and argument<Double> behave the same at runtime, because the generic
        // type is erased and both return null for a missing key.
        val trimStart = call.argument<Double?>("trimStart")
        val trimEnd = call.argument<Double?>("trimEnd")
        val x = call.argument<Double?>("x")?.toFloat()
        val y = call.argument<Double?>("y")?.toFloat()
        val width = call.argument<Double?>("width")?.toFloat()
        val height = call.argument<Double?>("height")?.toFloat()
        val rotation = call.argument<Double?>("rotation")?.toFloat()
        val alpha = call.argument<Double?>("alpha")?.toFloat()
        val scaleX = call.argument<Double?>("scaleX")?.toFloat()
        val scaleY = call.argument<Double?>("scaleY")?.toFloat()
        val audioEnabled = call.argument<Boolean>("audioEnabled")
        val audioVolume = call.argument<Double?>("audioVolume")?.toFloat()
        val playbackSpeed = call.argument<Double?>("playbackSpeed")?.toFloat()
        val brightness = call.argument<Double?>("brightness")?.toFloat()
        val contrast = call.argument<Double?>("contrast")?.toFloat()
        val saturation = call.argument<Double?>("saturation")?.toFloat()
        val hue = call.argument<Double?>("hue")?.toFloat()
        val customVertexShader = call.argument<String?>("customVertexShader")
        val customFragmentShader = call.argument<String?>("customFragmentShader")
        val shaderIntensity = call.argument<Double?>("shaderIntensity")?.toFloat()
        val shaderStartTime = call.argument<Double?>("shaderStartTime")
        val shaderDuration = call.argument<Double?>("shaderDuration")
        
        // The same INVALID_ARGUMENT reply is sent when the manager is missing, not only when
        // trackId is.
        if (trackId != null && videoTrackManager != null) {
          try {
            // The call has twenty-eight positional parameters, with runs of Float? and Double?
            // next to each other. Reordering any of them still compiles, so the order must match
            // the manager's signature exactly.
            val success = videoTrackManager!!.setVideoTrackProperties(
              trackId,
              filePath,
              trackType,
              startTime,
              duration,
              selected,
              trimStart,
              trimEnd,
              x,
              y,
              width,
              height,
              rotation,
              alpha,
              scaleX,
              scaleY,
              audioEnabled,
              audioVolume,
              playbackSpeed,
              brightness,
              contrast,
              saturation,
              hue,
              customVertexShader,
              customFragmentShader,
              shaderIntensity,
              shaderStartTime,
              shaderDuration
            )
            // The Boolean from the manager goes straight back to Dart. An exception from the
            // manager is turned into SET_VIDEO_PROPERTIES_FAILED with its message.
            result.success(success)
          } catch (e: Exception) {
            Log.e("FlutterMpvPlayerPlugin", "Failed to set video track properties", e)
            result.error("SET_VIDEO_PROPERTIES_FAILED", "Failed to set video track properties: ${e.message}", null)
          }
        } else {
          result.error("INVALID_ARGUMENT", "Track ID is required", null)
        }
        return
      }
      "addAudioTrack" -> {
        // trackId, filePath and duration are required. Volume defaults to 1.0, speed to 1.0, fades
        // and trims to 0.0, and the start time to 0.0.
        val trackId = call.argument<String>("trackId")
        val filePath = call.argument<String>("filePath")
        val duration = call.argument<Double>("duration")
        val startTime = call.argument<Double>("startTime") ?: 0.0
        val volume = (call.argument<Double>("volume") ?: 1.0).toFloat()
        val fadeInDuration = (call.argument<Double>("fadeInDuration") ?: 0.0).toFloat()
        val fadeOutDuration = (call.argument<Double>("fadeOutDuration") ?: 0.0).toFloat()
        // The Dart key is "looping", and its value becomes the loop argument. It defaults to false
        // when the key is absent.
        val loop = call.argument<Boolean>("looping") ?: false
        val trimStart = call.argument<Double>("trimStart") ?: 0.0
        val trimEnd = call.argument<Double>("trimEnd") ?: 0.0
        val playbackSpeed = (call.argument<Double>("playbackSpeed") ?: 1.0).toFloat()
        
        android.util.Log.d("FlutterMpvPlayerPlugin", "🎵 addAudioTrack: trackId=$trackId, filePath=$filePath, volume=$volume")
        
        if (trackId != null && filePath != null && duration != null && videoTrackManager != null) {
          try {
            // Here startTime comes before duration, the reverse of addMainVideo. The sixth
            // argument is the literal false, so nothing in the call controls it.
            val success = videoTrackManager!!.addAudioTrack(trackId, filePath, startTime, duration, volume, false, trimStart, trimEnd, playbackSpeed, fadeInDuration, fadeOutDuration, loop)
            android.util.Log.d("FlutterMpvPlayerPlugin", "🎵 Audio track added: $success")
            result.success(success)
          } catch (e: Exception) {
            Log.e("FlutterMpvPlayerPlugin", "Failed to add audio track", e)
            result.error("ADD_AUDIO_TRACK_FAILED", "Failed to add audio track: ${e.message}", null)
          }
        } else {
          result.error("INVALID_ARGUMENT", "Required arguments missing (trackId, filePath, duration) or track manager not initialized", null)
        }
        return
      }
      "addCustomTransitionTrack" -> {
        // A transition needs trackId, fragmentShader, duration and both fromTrackId and toTrackId.
        // vertexShader may be absent and is then passed as null.
        val trackId = call.argument<String>("trackId")
        val vertexShader = call.argument<String>("vertexShader")
        val fragmentShader = call.argument<String>("fragmentShader")
        val startTime = call.argument<Double>("startTime") ?: 0.0
        val duration = call.argument<Double>("duration")
        val fromTrackId = call.argument<String>("fromTrackId")
        val toTrackId = call.argument<String>("toTrackId")
        val intensity = (call.argument<Double>("intensity") ?: 1.0).toFloat()
        val easing = call.argument<String>("easing") ?: "linear"
        // Every value in params becomes a Float at the call below, and anything that is not a
        // Number becomes 0.0f. For example, {"amount": 2, "label": "x"} turns into {"amount":
        // 2.0f, "label": 0.0f}.
        val params = call.argument<Map<String, Any?>>("params") ?: emptyMap()
        
        // 스틸 프레임 경로 받기
        val fromTrackFramePaths = call.argument<List<String?>>("fromTrackFramePaths") ?: emptyList()
        // Both frame-path lists default to empty, and null entries are dropped before the call.
        // For example, ["a.png", null, "c.png"] reaches the manager as ["a.png", "c.png"].
        val toTrackFramePaths = call.argument<List<String?>>("toTrackFramePaths") ?: emptyList()
        
        // A missing manager gives the same INVALID_ARGUMENT reply as a missing argument.
        if (trackId != null && fragmentShader != null && duration != null && fromTrackId != null && toTrackId != null && videoTrackManager != null) {
          try {
            // Easing defaults to "linear" and intensity to 1.0 when absent. The manager receives
            // the converted params map and the filtered path lists.
            val success = videoTrackManager!!.addCustomTransitionTrack(
              trackId,
              vertexShader,
              fragmentShader,
              startTime,
              duration,
              fromTrackId,
              toTrackId,
              intensity,
              easing,
              params.mapValues { (it.value as? Number)?.toFloat() ?: 0.0f },
              fromTrackFramePaths.filterNotNull(),
              toTrackFramePaths.filterNotNull()
            )
            result.success(success)
          } catch (e: Exception) {
            Log.e("FlutterMpvPlayerPlugin", "Failed to add custom transition track", e)
            result.error("ADD_CUSTOM_TRANSITION_FAILED", "Failed to add custom transition track: ${e.message}", null)
          }
        } else {
          result.error("INVALID_ARGUMENT", "Required arguments missing (trackId, fragmentShader, duration, fromTrackId, toTrackId) or track manager not initialized", null)
        }
        return
      }
      "addCustomFilterTrack" -> {
        // A filter needs trackId, fragmentShader and duration. The start time defaults to 0.0,
        // intensity to 1.0 and params to an empty map.
        val trackId = call.argument<String>("trackId")
        val vertexShader = call.argument<String>("vertexShader")  // 필수 아님
        val fragmentShader = call.argument<String>("fragmentShader")
        val startTime = call.argument<Double>("startTime") ?: 0.0
        val duration = call.argument<Double>("duration")
        val intensity = (call.argument<Double>("intensity") ?: 1.0).toFloat()
        val params = call.argument<Map<String, Any?>>("params") ?: emptyMap()
        
        android.util.Log.d("FlutterMpvPlayerPlugin", "🎨 RECEIVED SHADER: trackId=$trackId")
        // Only the length and the first 50 characters of each shader go to this log line, while
        // the next lines log the whole fragment shader.
        android.util.Log.d("FlutterMpvPlayerPlugin", "🎨 VERTEX SHADER: ${vertexShader?.length ?: 0} chars - ${vertexShader?.take(50)}")
        android.util.Log.d("FlutterMpvPlayerPlugin", "🎨 FRAGMENT SHADER: ${fragmentShader?.length ?: 0} chars - ${fragmentShader?.take(50)}")
        android.util.Log.d("FlutterMpvPlayerPlugin", "🎨 COMPLETE FRAGMENT SHADER:")
        // toString() on a null shader logs the text "null" instead of throwing, so this line runs
        // even when the key is absent.
        android.util.Log.d("FlutterMpvPlayerPlugin", fragmentShader.toString())
        
        if (trackId != null && fragmentShader != null && duration != null && videoTrackManager != null) {
          // params is converted the same way as for transitions, so any value that is not a number
          // reaches the manager as 0.0f.
          val success = videoTrackManager!!.addCustomFilterTrack(
            trackId,
            vertexShader,
            fragmentShader,
            startTime,
            duration,
            intensity,
            params.mapValues { (it.value as? Number)?.toFloat() ?: 0.0f }
          )
          result.success(success)
        } else {
          result.error("INVALID_ARGUMENT", "Required arguments missing (trackId, fragmentShader, duration) or track manager not initialized", null)
        }
        return
      }
      "setFilterTrackProperties" -> {
        // Only trackId is required, and each absent key reaches the manager as null.
        val trackId = call.argument<String>("trackId")
        val vertexShader = call.argument<String?>("vertexShader")
        val fragmentShader = call.argument<String?>("fragmentShader")
        val startTime = call.argument<Double?>("startTime")
        val duration = call.argument<Double?>("duration")
        val selected = call.argument<Boolean?>("selected")
        val intensity = call.argument<Double?>("intensity")?.toFloat()
        val blendMode = call.argument<String?>("blendMode")
        val enabled = call.argument<Boolean?>("enabled")
        val x = call.argument<Double?>("x")?.toFloat()
        val y = call.argument<Double?>("y")?.toFloat()
        val width = call.argument<Double?>("width")?.toFloat()
        val height = call.argument<Double?>("height")?.toFloat()
        val rotation = call.argument<Double?>("rotation")?.toFloat()
        val alpha = call.argument<Double?>("alpha")?.toFloat()
        val scaleX = call.argument<Double?>("scaleX")?.toFloat()
        val scaleY = call.argument<Double?>("scaleY")?.toFloat()
        // An absent "parameters" key stays null. A present map has its values converted as in
        // addCustomFilterTrack, so this method passes null, not an empty map, when no parameters
        // are sent.
        val parameters = call.argument<Map<String, Any?>?>("parameters")
          ?.mapValues { (it.value as? Number)?.toFloat() ?: 0.0f }
        
        if (trackId != null && videoTrackManager != null) {
          try {
            // parameters is the ninth argument, between blendMode and enabled, not in the order
            // the keys are read above.
            val success = videoTrackManager!!.setFilterTrackProperties(
              trackId,
              vertexShader,
              fragmentShader,
              startTime,
              duration,
              selected,
              intensity,
              blendMode,
              parameters,
              enabled,
              x,
              y,
              width,
              height,
              rotation,
              alpha,
              scaleX,
              scaleY
            )
            // The manager's Boolean result goes back unchanged, and an exception becomes
            // SET_FILTER_PROPERTIES_FAILED.
            result.success(success)
          } catch (e: Exception) {
            Log.e("FlutterMpvPlayerPlugin", "Failed to set filter track properties", e)
            result.error("SET_FILTER_PROPERTIES_FAILED", "Failed to set filter track properties: ${e.message}", null)
          }
        } else {
          result.error("INVALID_ARGUMENT", "Track ID is required", null)
        }
        return
      }
      "setAudioTrackProperties" -> {
        // Only trackId is required. Volume, speed and fade values are narrowed to Float when
        // present and stay null when absent.
        val trackId = call.argument<String>("trackId")
        val filePath = call.argument<String?>("filePath")
        val startTime = call.argument<Double?>("startTime")
        val duration = call.argument<Double?>("duration")
        val selected = call.argument<Boolean?>("selected")
        val trimStart = call.argument<Double?>("trimStart")
        val trimEnd = call.argument<Double?>("trimEnd")
        val volume = call.argument<Double?>("volume")?.toFloat()
        val muted = call.argument<Boolean?>("muted")
        val playbackSpeed = call.argument<Double?>("playbackSpeed")?.toFloat()
        val fadeInDuration = call.argument<Double?>("fadeInDuration")?.toFloat()
        val fadeOutDuration = call.argument<Double?>("fadeOutDuration")?.toFloat()
        val looping = call.argument<Boolean?>("looping")
        
        // Audio effect parameters
        val pitch = call.argument<Double?>("pitch")?.toFloat()
        // The effect keys (pitch, echo, echoDelay, echoIntensity and the three boosts) are all
        // optional. They follow the playback values at the end of the argument list.
        val echo = call.argument<Boolean?>("echo")
        val echoDelay = call.argument<Double?>("echoDelay")?.toFloat()
        val echoIntensity = call.argument<Double?>("echoIntensity")?.toFloat()
        val bassBoost = call.argument<Double?>("bassBoost")?.toFloat()
        val trebleBoost = call.argument<Double?>("trebleBoost")?.toFloat()
        val midBoost = call.argument<Double?>("midBoost")?.toFloat()
        
        if (trackId != null && videoTrackManager != null) {
          try {
            // The twenty arguments keep the order in which the keys are read above, so a new key
            // must go in at the matching place.
            val success = videoTrackManager!!.setAudioTrackProperties(
              trackId,
              filePath,
              startTime,
              duration,
              selected,
              trimStart,
              trimEnd,
              volume,
              muted,
              playbackSpeed,
              fadeInDuration,
              fadeOutDuration,
              looping,
              pitch,
              echo,
              echoDelay,
              echoIntensity,
              bassBoost,
              trebleBoost,
              midBoost
            )
            // The manager's Boolean result goes back unchanged.
            result.success(success)
          } catch (e: Exception) {
            Log.e("FlutterMpvPlayerPlugin", "Failed to set audio track properties", e)
            result.error("SET_AUDIO_PROPERTIES_FAILED", "Failed to set audio track properties: ${e.message}", null)
          }
        } else {
          result.error("INVALID_ARGUMENT", "Track ID is required", null)
        }
        return
      }
      "setTransitionTrackProperties" -> {
        // Only trackId is required, and every other key, including the two track ids, may be
        // absent and then passes through as null.
        val trackId = call.argument<String>("trackId")
        val vertexShader = call.argument<String?>("vertexShader")
        val fragmentShader = call.argument<String?>("fragmentShader")
        val startTime = call.argument<Double?>("startTime")
        val duration = call.argument<Double?>("duration")
        val selected = call.argument<Boolean?>("selected")
        val fromTrackId = call.argument<String?>("fromTrackId")
        val toTrackId = call.argument<String?>("toTrackId")
        val intensity = call.argument<Double?>("intensity")?.toFloat()
        val easing = call.argument<String?>("easing")
        val progress = call.argument<Double?>("progress")?.toFloat()
        val enabled = call.argument<Boolean?>("enabled")
        val x = call.argument<Double?>("x")?.toFloat()
        val y = call.argument<Double?>("y")?.toFloat()
        val width = call.argument<Double?>("width")?.toFloat()
        val height = call.argument<Double?>("height")?.toFloat()
        val rotation = call.argument<Double?>("rotation")?.toFloat()
        val alpha = call.argument<Double?>("alpha")?.toFloat()
        // Unlike the filter call, parameters reaches the manager as received, with no Float
        // conversion. The frame-path lists are also passed without removing null entries.
        val parameters = call.argument<Map<String, Any>?>("parameters")
        val fromTrackFramePaths = call.argument<List<String>?>("fromTrackFramePaths")
        val toTrackFramePaths = call.argument<List<String>?>("toTrackFramePaths")
        
        if (trackId != null && videoTrackManager != null) {
          try {
            // progress and enabled are passed after the two frame-path lists, even though they are
            // read before the position keys.
            val success = videoTrackManager!!.setTransitionTrackProperties(
              trackId,
              vertexShader,
              fragmentShader,
              startTime,
              duration,
              selected,
              fromTrackId,
              toTrackId,
              intensity,
              easing,
              parameters,
              fromTrackFramePaths,
              toTrackFramePaths,
              progress,
              enabled,
              x,
              y,
              width,
              height,
              rotation,
              alpha
            )
            // The manager's Boolean result goes back unchanged, and an exception becomes
            // SET_TRANSITION_PROPERTIES_FAILED.
            result.success(success)
          } catch (e: Exception) {
            Log.e("FlutterMpvPlayerPlugin", "Failed to set transition track properties", e)
            result.error("SET_TRANSITION_PROPERTIES_FAILED", "Failed to set transition track properties: ${e.message}", null)
          }
        } else {
          result.error("INVALID_ARGUMENT", "Track ID is required", null)
        }
        return
      }
      "removeAudioTrack" -> {
        // Removes by id only. A missing id or manager gives INVALID_ARGUMENT, and the manager's
        // Boolean is logged and returned.
        val trackId = call.argument<String>("trackId")
        if (trackId != null && videoTrackManager != null) {
          try {
            val success = videoTrackManager!!.removeAudioTrack(trackId)
            android.util.Log.d("FlutterMpvPlayerPlugin", "🎵 Audio track removed: $success, trackId=$trackId")
            result.success(success)
          } catch (e: Exception) {
            Log.e("FlutterMpvPlayerPlugin", "Failed to remove audio track", e)
            result.error("REMOVE_AUDIO_TRACK_FAILED", "Failed to remove audio track: ${e.message}", null)
          }
        } else {
          result.error("INVALID_ARGUMENT", "Track ID is required and track manager must be initialized", null)
        }
        return
      }
      "removeTransitionTrack" -> {
        // Same pattern as removeAudioTrack, with the manager's result returned as is.
        val trackId = call.argument<String>("trackId")
        if (trackId != null && videoTrackManager != null) {
          try {
            val success = videoTrackManager!!.removeTransitionTrack(trackId)
            result.success(success)
          } catch (e: Exception) {
            Log.e("FlutterMpvPlayerPlugin", "Failed to remove transition track", e)
            result.error("REMOVE_TRANSITION_FAILED", "Failed to remove transition track: ${e.message}", null)
          }
        } else {
          result.error("INVALID_ARGUMENT", "Track ID is required and track manager must be initialized", null)
        }
        return
      }
      "addTextTrack" -> {
        // trackId, text and duration are required. The Dart keys x and y become positionX and
        // positionY.
        val trackId = call.argument<String>("trackId")
        val text = call.argument<String>("text")
        val startTime = call.argument<Double>("startTime") ?: 0.0
        val duration = call.argument<Double>("duration")
        // These defaults differ from the video ones. Here x and y default to 0.5, width to 0.8 and
        // height to 0.2, against 960, 540, 1920 and 1080 for videos.
        val positionX = (call.argument<Double>("x") ?: 0.5).toFloat()
        val positionY = (call.argument<Double>("y") ?: 0.5).toFloat()
        val width = (call.argument<Double>("width") ?: 0.8).toFloat()
        val height = (call.argument<Double>("height") ?: 0.2).toFloat()
        // fontSize defaults to 24 and fontFamily to "default". fontPath has no default and may be
        // null.
        val fontSize = (call.argument<Double>("fontSize") ?: 24.0).toFloat()
        val fontFamily = call.argument<String>("fontFamily") ?: "default"
        val fontPath = call.argument<String>("fontPath")
        // The colour arrives as a 32-bit ARGB value, in an Int when it fits and else in a Long.
        // toInt() keeps the low 32 bits, so the opaque white default 0xFFFFFFFF becomes the Int -1.
        val color = (call.argument<Number>("fontColor") ?: 0xFFFFFFFF).toInt()
        // The text opacity is read from the key "textAlpha", not "alpha", and defaults to 1.0.
        val alpha = (call.argument<Double>("textAlpha") ?: 1.0).toFloat()
        val selected = call.argument<Boolean>("selected") ?: false
        val customVertexShader = call.argument<String?>("customVertexShader")
        val customFragmentShader = call.argument<String?>("customFragmentShader")
        // shaderUniforms is optional and passes through as the raw map without conversion.
        val shaderUniforms = call.argument<Map<String, Any>?>("shaderUniforms")
        val rotation = (call.argument<Double>("rotation") ?: 0.0).toFloat()
        
        if (trackId != null && text != null && duration != null && videoTrackManager != null) {
          try {
            // The eighteen arguments follow the order in which they are read here, with rotation
            // last.
            val success = videoTrackManager!!.addTextTrack(
              trackId, text, startTime, duration, positionX, positionY, width, height,
              fontSize, fontFamily, fontPath, color, alpha, selected,
              customVertexShader, customFragmentShader, shaderUniforms, rotation
            )
            result.success(success)
          } catch (e: Exception) {
            Log.e("FlutterMpvPlayerPlugin", "Failed to add text track", e)
            result.error("ADD_TEXT_TRACK_FAILED", "Failed to add text track: ${e.message}", null)
          }
        } else {
          result.error("INVALID_ARGUMENT", "Required arguments missing (trackId, text, duration) or track manager not initialized", null)
        }
        return
      }
      "removeTextTrack" -> {
        // Same pattern as the other remove calls.
        val trackId = call.argument<String>("trackId")
        if (trackId != null && videoTrackManager != null) {
          try {
            val success = videoTrackManager!!.removeTextTrack(trackId)
            result.success(success)
          } catch (e: Exception) {
            Log.e("FlutterMpvPlayerPlugin", "Failed to remove text track", e)
            result.error("REMOVE_TEXT_TRACK_FAILED", "Failed to remove text track: ${e.message}", null)
          }
        } else {
          result.error("INVALID_ARGUMENT", "Track ID is required and track manager must be initialized", null)
        }
        return
      }
      "setTextTrackProperties" -> {
        // Only trackId is required. Style flags such as bold, italic, underline and
        // typewriterEffect stay null when absent.
        val trackId = call.argument<String>("trackId")
        val text = call.argument<String?>("text")
        val startTime = call.argument<Double?>("startTime")
        val duration = call.argument<Double?>("duration")
        val selected = call.argument<Boolean?>("selected")
        val x = call.argument<Double?>("x")?.toFloat()
        val y = call.argument<Double?>("y")?.toFloat()
        val width = call.argument<Double?>("width")?.toFloat()
        val height = call.argument<Double?>("height")?.toFloat()
        val rotation = call.argument<Double?>("rotation")?.toFloat()
        val alpha = call.argument<Double?>("alpha")?.toFloat()
        val fontSize = call.argument<Double?>("fontSize")?.toFloat()
        val fontFamily = call.argument<String?>("fontFamily")
        val fontPath = call.argument<String?>("fontPath")
        // Absent keeps null. A present value is cut to its low 32 bits just as in addTextTrack.
        val fontColor = call.argument<Number?>("fontColor")?.toInt()
        val textAlpha = call.argument<Double?>("textAlpha")?.toFloat()
        val bold = call.argument<Boolean?>("bold")
        val italic = call.argument<Boolean?>("italic")
        val underline = call.argument<Boolean?>("underline")
        val typewriterEffect = call.argument<Boolean?>("typewriterEffect")
        val typewriterSpeed = call.argument<Double?>("typewriterSpeed")?.toFloat()
        val fadeInDuration = call.argument<Double?>("fadeInDuration")?.toFloat()
        val fadeOutDuration = call.argument<Double?>("fadeOutDuration")?.toFloat()
        val customVertexShader = call.argument<String?>("customVertexShader")
        val customFragmentShader = call.argument<String?>("customFragmentShader")
        // Reading the value as Any and casting with as? turns a present value that is not a map
        // into null instead of a cast failure.
        val shaderUniforms = (call.argument<Any>("shaderUniforms") as? Map<String, Any>)
        
        if (trackId != null && videoTrackManager != null) {
          try {
            // startTime, duration and selected are passed after the fade durations, not where they
            // are read. Both shader strings and shaderUniforms come last.
            val success = videoTrackManager!!.setTextTrackProperties(
              trackId, text, x, y, width, height, rotation, alpha,
              fontSize, fontFamily, fontPath, fontColor, textAlpha, bold, italic, underline,
              typewriterEffect, typewriterSpeed, fadeInDuration, fadeOutDuration,
              startTime, duration, selected, customVertexShader, customFragmentShader, shaderUniforms
            )
            // The manager's Boolean result goes back unchanged, and an exception becomes
            // SET_TEXT_PROPERTIES_FAILED.
            result.success(success)
          } catch (e: Exception) {
            Log.e("FlutterMpvPlayerPlugin", "Failed to set text track properties", e)
            result.error("SET_TEXT_PROPERTIES_FAILED", "Failed to set text track properties: ${e.message}", null)
          }
        } else {
          result.error("INVALID_ARGUMENT", "Track ID is required", null)
        }
        return
      }
      "addStickerTrack" -> {
        // trackId, resourcePath, stickerType and duration are required. Position defaults to 0.5
        // and width and height to 0.3.
        val trackId = call.argument<String>("trackId")
        val resourcePath = call.argument<String>("resourcePath")
        // This is a var so the extension check below can replace it before the manager is called.
        var stickerType = call.argument<String>("stickerType")
        val startTime = call.argument<Double>("startTime") ?: 0.0
        val duration = call.argument<Double>("duration")
        val positionX = (call.argument<Double>("x") ?: 0.5).toFloat()
        val positionY = (call.argument<Double>("y") ?: 0.5).toFloat()
        val width = (call.argument<Double>("width") ?: 0.3).toFloat()
        val height = (call.argument<Double>("height") ?: 0.3).toFloat()
        val selected = call.argument<Boolean>("selected") ?: false
        val rotation = (call.argument<Double>("rotation") ?: 0.0).toFloat()
        
        if (trackId != null && resourcePath != null && stickerType != null && duration != null && videoTrackManager != null) {
          try {
            // A local .gif resource declared as "image" is treated as "gif"; a web one stays an
            // image, which is downloaded.
            try {
              // Matching uses a lowercased copy, so "Party.GIF" with type "Image" is switched to
              // "gif". The path itself is passed on with its case unchanged.
              val lower = resourcePath.lowercase()
              if (lower.endsWith(".gif") && !lower.startsWith("http://") && !lower.startsWith("https://") &&
                  stickerType.equals("image", ignoreCase = true)) {
                Log.d("FlutterMpvPlayerPlugin", "Overriding stickerType=image -> gif by extension: $resourcePath")
                stickerType = "gif"
              }
            } catch (_: Exception) { /* ignore */ }
            // The manager receives the possibly changed stickerType. An exception from the manager
            // becomes ADD_STICKER_TRACK_FAILED.
            val success = videoTrackManager!!.addStickerTrack(
              trackId, resourcePath, stickerType, startTime, duration,
              positionX, positionY, width, height, selected, rotation
            )
            result.success(success)
          } catch (e: Exception) {
            Log.e("FlutterMpvPlayerPlugin", "Failed to add sticker track", e)
            result.error("ADD_STICKER_TRACK_FAILED", "Failed to add sticker track: ${e.message}", null)
          }
        } else {
          result.error("INVALID_ARGUMENT", "Required arguments missing (trackId, resourcePath, stickerType, duration) or track manager not initialized", null)
        }
        return
      }
      "removeStickerTrack" -> {
        // Same pattern as the other remove calls.
        val trackId = call.argument<String>("trackId")
        if (trackId != null && videoTrackManager != null) {
          try {
            val success = videoTrackManager!!.removeStickerTrack(trackId)
            result.success(success)
          } catch (e: Exception) {
            Log.e("FlutterMpvPlayerPlugin", "Failed to remove sticker track", e)
            result.error("REMOVE_STICKER_TRACK_FAILED", "Failed to remove sticker track: ${e.message}", null)
          }
        } else {
          result.error("INVALID_ARGUMENT", "Track ID is required and track manager must be initialized", null)
        }
        return
      }
      "setStickerTrackProperties" -> {
        // Only trackId is required. Both visible and selected are optional and keep null when
        // absent.
        val trackId = call.argument<String>("trackId")
        val resourcePath = call.argument<String?>("resourcePath")
        val startTime = call.argument<Double?>("startTime")
        val duration = call.argument<Double?>("duration")
        val visible = call.argument<Boolean?>("visible")
        val selected = call.argument<Boolean?>("selected")
        val x = call.argument<Double?>("x")?.toFloat()
        val y = call.argument<Double?>("y")?.toFloat()
        val width = call.argument<Double?>("width")?.toFloat()
        val height = call.argument<Double?>("height")?.toFloat()
        val rotation = call.argument<Double?>("rotation")?.toFloat()
        val alpha = call.argument<Double?>("alpha")?.toFloat()
        val scaleX = call.argument<Double?>("scaleX")?.toFloat()
        val scaleY = call.argument<Double?>("scaleY")?.toFloat()
        val skewX = call.argument<Double?>("skewX")?.toFloat()
        val skewY = call.argument<Double?>("skewY")?.toFloat()
        val borderEnabled = call.argument<Boolean?>("borderEnabled")
        // borderColor is read as a Number and cut to its low 32 bits like fontColor, so both Int
        // and Long values are accepted.
        val borderColor = call.argument<Number?>("borderColor")?.toInt()
        val borderWidth = call.argument<Double?>("borderWidth")?.toFloat()
        val filterType = call.argument<String?>("filterType")
        val filterIntensity = call.argument<Double?>("filterIntensity")?.toFloat()
        val loopAnimation = call.argument<Boolean?>("loopAnimation")
        val animationSpeed = call.argument<Double?>("animationSpeed")?.toFloat()
        
        if (trackId != null && videoTrackManager != null) {
          try {
            // The positional order differs from the read order. The scale and skew values come
            // right after the size, borderWidth comes before borderColor, and the timing and
            // visibility flags come last.
            val success = videoTrackManager!!.setStickerTrackProperties(
              trackId, resourcePath, x, y, width, height, scaleX, scaleY, skewX, skewY,
              rotation, alpha, borderEnabled, borderWidth, borderColor,
              filterType, filterIntensity, loopAnimation, animationSpeed,
              startTime, duration, visible, selected
            )
            result.success(success)
          } catch (e: Exception) {
            Log.e("FlutterMpvPlayerPlugin", "Failed to set sticker track properties", e)
            result.error("SET_STICKER_PROPERTIES_FAILED", "Failed to set sticker track properties: ${e.message}", null)
          }
        } else {
          result.error("INVALID_ARGUMENT", "Track ID is required", null)
        }
        return
      }
      "addPipVideoTrack" -> {
        // Parses exactly the same keys and defaults as addMainVideo. The difference is that the
        // values go to addPipVideoTrack.
        val trackId = call.argument<String>("trackId")
        val trackType = call.argument<String>("trackType")
        val filePath = call.argument<String>("filePath")
        val duration = call.argument<Double>("duration")
        val startTime = call.argument<Double>("startTime") ?: 0.0
        val trimStart = call.argument<Double>("trimStart") ?: 0.0
        val trimEnd = call.argument<Double>("trimEnd") ?: 0.0
        
        // PiP 속성들
        val x = (call.argument<Double>("x") ?: 960.0).toFloat()
        val y = (call.argument<Double>("y") ?: 540.0).toFloat()
        val width = (call.argument<Double>("width") ?: 1920.0).toFloat()
        val height = (call.argument<Double>("height") ?: 1080.0).toFloat()
        val alpha = (call.argument<Double>("alpha") ?: 1.0).toFloat()
        val selected = call.argument<Boolean>("selected") ?: false
        
        // 추가 속성들
        val audioEnabled = call.argument<Boolean>("audioEnabled") ?: true
        val audioVolume = (call.argument<Double>("audioVolume") ?: 1.0).toFloat()
        val rotation = (call.argument<Double>("rotation") ?: 0.0).toFloat()
        
        android.util.Log.d("FlutterMpvPlayerPlugin", "🔊 addPipVideoTrack: trackId=$trackId, audioEnabled=$audioEnabled, audioVolume=$audioVolume")
        
        if (trackId != null && trackType != null && filePath != null && duration != null && videoTrackManager != null) {
          // Same argument order as addMainVideo, with duration before startTime.
          result.success(videoTrackManager!!.addPipVideoTrack(trackId, trackType, filePath, duration, startTime, trimStart, trimEnd, x, y, width, height, alpha, selected, audioEnabled, audioVolume, rotation))
        } else {
          result.error("INVALID_ARGUMENT", "Required arguments missing (trackId, trackType, filePath, duration) or track manager not initialized", null)
        }
        return
      }
      "removeVideoTrack" -> {
        // The manager's result is returned directly, with no try block around the call.
        val trackId = call.argument<String>("trackId")
        if (trackId != null && videoTrackManager != null) {
          result.success(videoTrackManager!!.removeVideoTrack(trackId))
        } else {
          result.error("INVALID_ARGUMENT", "Track ID is required and track manager must be initialized", null)
        }
        return
      }
      "removeFilterTrack" -> {
        // Same pattern as removeVideoTrack.
        val trackId = call.argument<String>("trackId")
        if (trackId != null && videoTrackManager != null) {
          result.success(videoTrackManager!!.removeFilterTrack(trackId))
        } else {
          result.error("INVALID_ARGUMENT", "Track ID is required and track manager must be initialized", null)
        }
        return
      }
      "createVideoTrackManager" -> {
        // Repeated calls are allowed. The first call builds the manager, and later calls only
        // report the texture id of the one that exists.
        try {
          if (videoTrackManager == null) {
            Log.d("FlutterMpvPlayerPlugin", "Creating new video track manager")
            
            // The manager is built from the context and texture registry stored at attachment. The
            // new instance is stored in the field before initialize runs.
            videoTrackManager = com.example.flutter_mpv_player.manager.MpvVideoTrackManager(context, textureRegistry)
            // initialize() reports failure as a null texture id. The manager is then dropped, so a
            // later call builds a new one.
            val textureId = videoTrackManager!!.initialize()
            
            if (textureId != null) {
              // On success Dart receives a map with success=true and the texture id.
              result.success(mapOf("success" to true, "textureId" to textureId))
            } else {
              Log.e("FlutterMpvPlayerPlugin", "Failed to initialize video track manager - textureId is null")
              videoTrackManager = null
              result.error("INITIALIZATION_FAILED", "Failed to initialize video track manager", null)
            }
          } else {
            Log.d("FlutterMpvPlayerPlugin", "Video track manager already exists")
            // When the manager exists but reports no texture id, the reply carries 0L rather than
            // null.
            val existingTextureId = videoTrackManager?.getTextureId()
            result.success(mapOf("success" to true, "textureId" to (existingTextureId ?: 0L)))
          }
        } catch (e: Exception) {
          Log.e("FlutterMpvPlayerPlugin", "Exception occurred while creating video track manager", e)
          // An exception from the constructor or from initialize becomes CREATION_FAILED.
          result.error("CREATION_FAILED", "Failed to create video track manager: ${e.message}", null)
        }
        return
      }
      "disposeVideoTrackManager" -> {
        // With no manager this does nothing and still replies with success(null). Clearing the
        // field makes every later track call fail until createVideoTrackManager runs again.
        videoTrackManager?.dispose()
        videoTrackManager = null
        result.success(null)
        return
      }
      "playVideoTracks" -> {
        // Play, pause and stop follow the same pattern: delegate to the manager, then reply null,
        // or reply TRACK_MANAGER_NOT_FOUND when there is no manager.
        if (videoTrackManager != null) {
          videoTrackManager!!.play()
          result.success(null)
        } else {
          result.error("TRACK_MANAGER_NOT_FOUND", "Video track manager not initialized", null)
        }
        return
      }
      "pauseVideoTracks" -> {
        if (videoTrackManager != null) {
          videoTrackManager!!.pause()
          Log.d("FlutterMpvPlayerPlugin", "pauseVideoTracks called")
          result.success(null)
        } else {
          result.error("TRACK_MANAGER_NOT_FOUND", "Video track manager not initialized", null)
        }
        return
      }
      "stopVideoTracks" -> {
        if (videoTrackManager != null) {
          videoTrackManager!!.stop()
          Log.d("FlutterMpvPlayerPlugin", "stopVideoTracks called")
          result.success(null)
        } else {
          result.error("TRACK_MANAGER_NOT_FOUND", "Video track manager not initialized", null)
        }
        return
      }
      "seekVideoTracks" -> {
        // position is required and must arrive as a Double. isDragging defaults to false and is
        // passed along with it.
        val position = call.argument<Double>("position")
        val isDragging = call.argument<Boolean>("isDragging") ?: false
        Log.d("FlutterMpvPlayerPlugin", "seekVideoTracks called with position=$position, isDragging=$isDragging")
        if (position != null && videoTrackManager != null) {
          videoTrackManager!!.seekTo(position, isDragging)
          result.success(null)
        } else {
          result.error("INVALID_ARGUMENT", "Position is required and track manager must be initialized", null)
        }
        return
      }
      "setOutputSize" -> {
        // Width and height are read as Int, unlike the Double values used for track geometry.
        val width = call.argument<Int>("width")
        val height = call.argument<Int>("height")
        val fitMode = call.argument<String>("fitMode") ?: "contain"
        if (width != null && height != null && videoTrackManager != null) {
          // The comparison is exact and case-sensitive. "contain" selects setOutputSizeWithFit
          // with true, while any other value, including "Contain" or "cover", falls to
          // setOutputSize.
          val success = if (fitMode == "contain") {
            // contain 모드: 비율 유지하며 프리뷰에 맞게 조정
            videoTrackManager!!.setOutputSizeWithFit(width, height, true)
          } else {
            // stretch 모드
            videoTrackManager!!.setOutputSize(width, height)
          }
          result.success(success)
        } else {
          result.error("INVALID_ARGUMENT", "Width and height are required", null)
        }
        return
      }
      "setBackgroundColor" -> {
        // The channel values are passed to the manager as Int with no range check here. alpha
        // defaults to 255 when absent.
        val red = call.argument<Int>("red")
        val green = call.argument<Int>("green")
        val blue = call.argument<Int>("blue")
        val alpha = call.argument<Int>("alpha") ?: 255
        
        if (red != null && green != null && blue != null && videoTrackManager != null) {
          result.success(videoTrackManager!!.setBackgroundColor(red, green, blue, alpha))
        } else {
          result.error("INVALID_ARGUMENT", "Red, green and blue color values are required", null)
        }
        return
      }
      "exportVideo" -> {
        // outputPath, width and height are required. fps defaults to 30, the bitrate (key
        // "bitrate") to 8,000,000 and codec to "H264".
        val outputPath = call.argument<String>("outputPath")
        val width = call.argument<Int>("width")
        val height = call.argument<Int>("height")
        val fps = call.argument<Int>("fps") ?: 30
        val bitRate = call.argument<Int>("bitrate") ?: 8000000 // 8 Mbps
        val codec = call.argument<String>("codec") ?: "H264"

        if (outputPath != null && width != null && height != null && videoTrackManager != null) {
          // Run export in background thread, on the manager of this request; the reply goes back
          // on the platform thread, the only one the engine takes replies on.
          val manager = videoTrackManager!!
          // The handler targets the main looper, so the replies posted from the worker thread run
          // on the platform thread.
          val platformThread = Handler(Looper.getMainLooper())
          // The worker holds its own reference to the manager, so clearing the field during an
          // export does not change the instance this export uses.
          Thread {
            try {
              // On success Dart receives the manager's Boolean together with the output path it
              // asked for.
              val success = manager.exportVideo(outputPath, width, height, fps, bitRate, codec)
              platformThread.post { result.success(mapOf("success" to success, "path" to outputPath)) }
            } catch (e: Exception) {
              Log.e("FlutterMpvPlayerPlugin", "Export failed", e)
              // An exception on the worker becomes EXPORT_FAILED with the exception's message.
              platformThread.post { result.error("EXPORT_FAILED", e.message, null) }
            }
          }.start()
        } else {
          result.error("INVALID_ARGUMENT", "outputPath, width, height are required and track manager must be initialized", null)
        }
        // The branch returns at once while the export keeps running, and Dart gets its answer only
        // when the worker posts it.
        return
      }
      "getCurrentStatus" -> {
        // The status object from the manager goes back as is, and an exception becomes
        // GET_STATUS_FAILED.
        if (videoTrackManager != null) {
          try {
            val status = videoTrackManager!!.getCurrentStatus()
            result.success(status)
          } catch (e: Exception) {
            Log.e("FlutterMpvPlayerPlugin", "Failed to get current status", e)
            result.error("GET_STATUS_FAILED", "Failed to get current status: ${e.message}", null)
          }
        } else {
          result.error("TRACK_MANAGER_NOT_FOUND", "Video track manager not initialized", null)
        }
        return
      }
    }
    
    // Handle other method calls
    when (call.method) {
      else -> {
        // Reached only by method names that no branch above handles.
        result.notImplemented()
      }
    }
  }

  /**
   * Clearing the handler first stops new calls before the manager is disposed. If attachment had
   * failed before the channel was assigned, reading it throws here, and the catch below handles
   * that.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    try {
      Log.d("FlutterMpvPlayerPlugin", "Plugin detaching from engine...")
      
      // Remove method call handler to prevent callbacks after detachment
      channel.setMethodCallHandler(null)
      
      // Dispose video track manager
      videoTrackManager?.dispose()
      // Clearing the field means any call handled after detaching finds no manager and gets an
      // error reply.
      videoTrackManager = null
      
      Log.d("FlutterMpvPlayerPlugin", "Plugin detached from engine successfully")
    } catch (e: Exception) {
      Log.e("FlutterMpvPlayerPlugin", "Error during plugin detachment", e)
      // Don't throw exception during detachment to avoid crashes
    }
  }
}
