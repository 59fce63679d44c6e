package com.example.flutter_mpv_player.compositor.utils

import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Log

/**
 * Utility class for GL texture operations
 */
object TextureUtils {

    private const val TAG = "TextureUtils"

    /**
     * Decode an image file into a new GL_TEXTURE_2D; null when the file cannot be decoded
     */
    fun loadTextureFromPath(filePath: String): Int? {
        // Must run on a thread with a current GL context.
        return try {
            // decodeFile returns null for a missing or undecodable file, and no texture is made
            // then.
            val bitmap = BitmapFactory.decodeFile(filePath) ?: return null
            val textures = IntArray(1)
            GLES20.glGenTextures(1, textures, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            // GLUtils derives the internal format and type from the bitmap's config.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            // The pixels were copied into GL storage by the upload, so the bitmap can be freed.
            bitmap.recycle()
            textures[0]
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load texture from $filePath", e)
            null
        }
    }

    /**
     * Delete a GL texture; 0 means no texture and is ignored
     */
    fun cleanupTexture(textureId: Int) {
        // 0 is GL's name for no texture.
        if (textureId == 0) return
        try {
            GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to delete texture $textureId", e)
        }
    }

    /**
     * Bind a SurfaceTexture to an external OES texture, making one when currentTextureId is 0.
     * Returns the texture id, or 0 on failure.
     */
    fun ensureSurfaceTextureBinding(surfaceTexture: SurfaceTexture?, currentTextureId: Int): Int {
        // An existing id is returned as it is; the SurfaceTexture is not attached again.
        if (currentTextureId != 0) {
            return currentTextureId
        }
        return try {
            // Create OpenGL texture
            val textures = IntArray(1)
            // This must run on a thread with a current GL context; glGenTextures does not throw on
            // failure, so the stored id may be 0.
            GLES20.glGenTextures(1, textures, 0)

            // Bind texture and setup parameters
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
            setupTextureParameters()

            // Attach the SurfaceTexture to this texture
            surfaceTexture?.attachToGLContext(textures[0])
            // With a null surfaceTexture the new id is still returned, with nothing attached to
            // it. attachToGLContext throws when the SurfaceTexture is already attached to a
            // context, which leads to 0.
            textures[0]
        } catch (e: Exception) {
            Log.e(TAG, "Failed to bind SurfaceTexture to a GL texture", e)
            0
        }
    }

    /**
     * Setup OpenGL texture parameters
     */
    private fun setupTextureParameters() {
        // External OES textures allow only the LINEAR or NEAREST filter and CLAMP_TO_EDGE wrap, so
        // mipmapped or repeating settings cannot be used here.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }
}
