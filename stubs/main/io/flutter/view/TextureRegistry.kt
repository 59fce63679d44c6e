// Stand-in for the Flutter engine's texture registry (the engine is not served here): each entry
// holds a real SurfaceTexture under a new id.
package io.flutter.view

import android.graphics.SurfaceTexture

class TextureRegistry {
    private var nextId = 0L

    fun createSurfaceTexture(): SurfaceTextureEntry = SurfaceTextureEntry(nextId++, SurfaceTexture(0))

    class SurfaceTextureEntry(private val id: Long, private val texture: SurfaceTexture) {
        fun id(): Long = id
        fun surfaceTexture(): SurfaceTexture = texture
        fun release() = texture.release()
    }
}
