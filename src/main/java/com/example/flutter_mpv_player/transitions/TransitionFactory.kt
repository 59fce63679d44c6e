/*
 * Builds TransitionTrack objects that carry custom shader code. createFromFlutterConfig reads a
 * loosely typed map, fills in defaults, converts parameters to floats and then delegates to
 * createCustomShaderTransition, which constructs the track and pushes the shaders and parameters
 * into it. A missing trackId or fragmentShader, or any exception while parsing, yields null
 * instead of a track.
 */
package com.example.flutter_mpv_player.transitions

import android.util.Log
import com.example.flutter_mpv_player.track.TransitionTrack

object TransitionFactory {
    private const val TAG = "TransitionFactory"

    fun createCustomShaderTransition(
        trackId: String,
        startTime: Double,
        duration: Double,
        fromLayerIndex: Int,
        toLayerIndex: Int,
        vertexShader: String? = null,
        fragmentShader: String,
        parameters: Map<String, Float> = mapOf()
    ): TransitionTrack {
        Log.d(TAG, "Creating custom shader transition: $trackId")

        val track = TransitionTrack(trackId, startTime, duration, fromLayerIndex, toLayerIndex)

        // 커스텀 셰이더 설정
        if (vertexShader != null) {
            // The vertex shader is set only when one is given, so a null leaves the track's own
            // vertex shader untouched.
            track.setCustomVertexShader(vertexShader)
        }
        track.setCustomFragmentShader(fragmentShader)
        // The flag is set on every track made here, whether or not a vertex shader was supplied.
        track.setHasCustomShader(true)
        parameters.forEach { (key, value) -> track.setShaderParameter(key, value) }

        return track
    }

    private fun getDefaultVertexShader(): String {
        return """
            attribute vec4 a_position;
            attribute vec2 a_texCoord;
            varying vec2 v_texCoord;
            
            void main() {
                gl_Position = a_position;
                v_texCoord = a_texCoord;
            }
        """.trimIndent()
    }


    // Flutter에서 받은 설정으로 트랜지션 생성
    fun createFromFlutterConfig(config: Map<String, Any>): TransitionTrack? {
        try {
            val trackId = config["trackId"] as? String ?: return null
            // Casting to Number accepts both integer and floating values from the channel, so 2
            // becomes 2.0; absent keys fall back to start 0.0, duration 1.0 and layers 0 to 1.
            val startTime = (config["startTime"] as? Number)?.toDouble() ?: 0.0
            val duration = (config["duration"] as? Number)?.toDouble() ?: 1.0
            val fromLayerIndex = (config["fromLayerIndex"] as? Number)?.toInt() ?: 0
            val toLayerIndex = (config["toLayerIndex"] as? Number)?.toInt() ?: 1
            val vertexShader = config["vertexShader"] as? String


            // 커스텀 셰이더 (필수)
            val fragmentShader = config["fragmentShader"] as? String ?: return null

            // 파라미터 변환
            val parameters = mutableMapOf<String, Float>()
            (config["parameters"] as? Map<*, *>)?.let { paramMap ->
                for ((rawKey, value) in paramMap) {
                    // A null or non-String key throws here, which the catch below turns into a
                    // null result for the whole config.
                    val key = rawKey as String
                    // Values that are neither numbers nor numeric strings are dropped silently, so
                    // "0.5" gives 0.5f while "abc" is skipped.
                    when (value) {
                        is Number -> parameters[key] = value.toFloat()
                        is String -> value.toFloatOrNull()?.let {
                            parameters[key] = it
                        }
                    }
                }
            }

            return createCustomShaderTransition(
                trackId, startTime, duration,
                fromLayerIndex, toLayerIndex,
                vertexShader,
                fragmentShader, parameters
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create transition from Flutter config", e)
            return null
        }
    }
}
