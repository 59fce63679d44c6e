package com.example.flutter_mpv_player.track

import com.example.flutter_mpv_player.transitions.TransitionFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Shader parameters: the transition's split into texture paths and numbers, the filter's map, time and intensity. */
@RunWith(RobolectricTestRunner::class)
class TrackParametersTest {

    @Test
    fun transitionSplitsPathsFromNumbers() {
        val track = TransitionTrack("tr", 0, 0.0, 1.0)
        // The map set here has only "stale", and it is absent from both maps below, so a second
        // call replaces the first rather than merging with it.
        track.setCustomParameters(mapOf("stale" to 1))
        // The type flags belong to the whole list. The flags for steps [1, 2.0] are all 1, since
        // every element is whole. Every flag for dir [1, 2.5] is 0, even for the 1, because 2.5 is
        // not whole.
        track.setCustomParameters(
            mapOf(
                "lumaTexturePath" to 5, "noisePath" to "n.png", "maskUrl" to "http://m", "invert" to true,
                "mode" to "wipe", "amount" to "0.5", "count" to 3, "steps" to listOf(1, 2.0), "dir" to listOf(1, 2.5)
            )
        )
        // Path-like keys stay text (even a number), booleans and unparsable strings stay custom.
        assertEquals(
            mapOf("lumaTexturePath" to "5", "noisePath" to "n.png", "maskUrl" to "http://m", "invert" to true, "mode" to "wipe"),
            track.customParameters
        )
        // Numbers and numeric strings become shader floats; lists become indexed components with type flags.
        assertEquals(
            mapOf(
                "amount" to 0.5f, "count" to 3f,
                "steps_0" to 1f, "steps_0_type" to 1f, "steps_1" to 2f, "steps_1_type" to 1f, "steps_array_type" to 1f,
                "dir_0" to 1f, "dir_0_type" to 0f, "dir_1" to 2.5f, "dir_1_type" to 0f, "dir_array_type" to 0f
            ),
            track.shaderParameters
        )
    }

    @Test
    fun transitionFromHostConfigKeepsItsParameters() {
        val track = TransitionFactory.createFromFlutterConfig(mapOf("trackId" to "tr", "fragmentShader" to "void main() {}",
            "parameters" to mapOf("amount" to 0.5, "steps" to "3")))!!
        // The numbers come from the config's "parameters" map: the Double 0.5 gives 0.5f and the
        // string "3" gives 3f.
        assertEquals(mapOf("amount" to 0.5f, "steps" to 3f), track.shaderParameters)
    }

    @Test
    fun filterMapAndTimeParameter() {
        // With startTime 2.0, the time at 3.5 is 3.5 - 2.0 = 1.5.
        val track = TrackFactory.createCustomFilterTrack(
            "blur", null, "void main() {}", duration = 4.0, startTime = 2.0, intensity = 0.8f,
            params = mapOf("time" to 9f, "radius" to 0.3f)
        )
        // "time" is the time since the filter's start and always overrides a user "time".
        assertEquals(mapOf("time" to 1.5f, "radius" to 0.3f), track.getCurrentParameters(3.5))
        // Before the start it goes negative: 1.0 - 2.0 = -1.0. It is not held at 0.
        assertEquals(-1.0f, track.getCurrentParameters(1.0)["time"])
        // The map keeps the user's "time" of 9f; only getCurrentParameters replaces it.
        assertEquals(
            mapOf(
                "trackId" to "blur", "trackType" to "filter", "filterType" to "CUSTOM", "index" to 0,
                "startTime" to 2.0, "duration" to 4.0, "intensity" to 0.8f,
                "parameters" to mapOf("time" to 9f, "radius" to 0.3f), "visible" to true
            ),
            track.toMap()
        )
    }

    @Test
    fun filterRendersWithItsIntensity() {
        val track = TrackFactory.createCustomFilterTrack("f", null, "void main() {}", duration = 4.0, startTime = 2.0, intensity = 0.8f)
        track.initialize(null)
        // Changed after initialize, so the render must use 0.6 rather than the 0.8 the track was
        // built with.
        track.intensity = 0.6f
        track.update(3.0, null)
        track.render(3.0, null)
        // The intensity the shader is given.
        assertEquals(0.6f, track.currentIntensity, 0.0f)
    }
}
