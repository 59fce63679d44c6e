package com.example.flutter_mpv_player.compositor.render

import android.opengl.GLES20
import android.util.Log
import com.example.flutter_mpv_player.compositor.layer.LayerData

/**
 * Shader management for layer rendering
 * Handles shader compilation, caching, and uniform setup
 */
class ShaderManager {

    companion object {
        private const val TAG = "ShaderManager"
    }

    // Start of the time uniform's clock
    private val startTimeMs = System.currentTimeMillis()

    // Shader program cache
    private val shaderProgramCache = mutableMapOf<String, Int>()
    private val shaderAttributeCache = mutableMapOf<String, ShaderAttributes>()

    /**
     * Shader attribute handles
     */
    data class ShaderAttributes(
        val positionHandle: Int,
        val texCoordHandle: Int, 
        val mvpMatrixHandle: Int,
        val textureHandle: Int,
        val alphaHandle: Int,
        val intensityHandle: Int = -1,
        val timeHandle: Int = -1,
        val resolutionHandle: Int = -1,
        val paramHandles: Map<String, Int> = emptyMap()
    )

    /**
     * Initialize shader manager
     */
    fun initialize() {
        Log.d(TAG, "Shader manager initialized")
    }

    /**
     * Get or create shader program for layer
     */
    fun getOrCreateShaderProgram(layer: LayerData): Int {
        val cacheKey = generateCacheKey(layer)
        
        // On a miss the program is compiled and linked on the calling thread, which needs a
        // current GL context; a failure is rethrown and nothing is cached, so the next call
        // retries.
        return shaderProgramCache[cacheKey] ?: createShaderProgram(layer, cacheKey)
    }

    /**
     * Set shader uniforms for layer rendering
     */
    fun setShaderUniforms(program: Int, layer: LayerData) {
        val cacheKey = generateCacheKey(layer)
        // Uniforms are only set for layers whose program was created under the same key, so this
        // must be called with the layer unchanged since getOrCreateShaderProgram; otherwise the
        // lookup misses and nothing is set.
        val attributes = shaderAttributeCache[cacheKey] ?: return

        try {
            // Set intensity uniform if shader supports it
            if (attributes.intensityHandle != -1) {
                GLES20.glUniform1f(attributes.intensityHandle, layer.shaderIntensity)
            }

            // Set time uniform for animated effects
            if (attributes.timeHandle != -1) {
                // Time is seconds since this manager was created; counted from the epoch, a float
                // would step only every 128 seconds or so.
                val time = (System.currentTimeMillis() - startTimeMs) / 1000.0f
                GLES20.glUniform1f(attributes.timeHandle, time)
            }

            // Set resolution uniform
            if (attributes.resolutionHandle != -1) {
                // Resolution is the layer size in pixels, as floats, matching a vec2 uniform.
                GLES20.glUniform2f(attributes.resolutionHandle, layer.width, layer.height)
            }

            // Set custom shader parameters
            layer.shaderParams.forEach { (paramName, paramValue) ->
                attributes.paramHandles[paramName]?.let { handle ->
                    if (handle != -1) {
                        // Every custom parameter is sent as a single float, so the matching
                        // uniform in the shader must be a float.
                        GLES20.glUniform1f(handle, paramValue)
                    }
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error setting shader uniforms for layer ${layer.layerId}", e)
        }
    }

    /**
     * Create new shader program
     */
    private fun createShaderProgram(layer: LayerData, cacheKey: String): Int {
        try {
            val vertexShaderCode = layer.customVertexShader ?: getDefaultVertexShader()
            val fragmentShaderCode = layer.customFragmentShader ?: getDefaultFragmentShader()

            val program = createProgram(vertexShaderCode, fragmentShaderCode)

            // Cache attribute locations
            val attributes = getShaderAttributes(program, layer)
            // The attribute entry is stored before the program entry, so a cached program always
            // has matching handles.
            shaderAttributeCache[cacheKey] = attributes
            shaderProgramCache[cacheKey] = program

            Log.d(TAG, "Created shader program for cache key: $cacheKey")
            return program

        } catch (e: Exception) {
            Log.e(TAG, "Failed to create shader program for cache key: $cacheKey", e)
            throw e
        }
    }

    /**
     * Get shader attribute locations
     */
    private fun getShaderAttributes(program: Int, layer: LayerData): ShaderAttributes {
        val positionHandle = GLES20.glGetAttribLocation(program, "a_position")
        val texCoordHandle = GLES20.glGetAttribLocation(program, "a_texCoord")
        val mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_mvpMatrix")
        val textureHandle = GLES20.glGetUniformLocation(program, "u_texture")
        val alphaHandle = GLES20.glGetUniformLocation(program, "u_alpha")

        // Optional uniforms
        val intensityHandle = GLES20.glGetUniformLocation(program, "u_intensity")
        val timeHandle = GLES20.glGetUniformLocation(program, "u_time")
        val resolutionHandle = GLES20.glGetUniformLocation(program, "u_resolution")

        // Custom parameter handles
        val paramHandles = mutableMapOf<String, Int>()
        // Only names the linked program actually exposes are kept; GL returns -1 for unknown or
        // optimised-away uniforms, so those params are skipped later.
        layer.shaderParams.keys.forEach { paramName ->
            val handle = GLES20.glGetUniformLocation(program, paramName)
            if (handle != -1) {
                paramHandles[paramName] = handle
            }
        }

        return ShaderAttributes(
            positionHandle = positionHandle,
            texCoordHandle = texCoordHandle,
            mvpMatrixHandle = mvpMatrixHandle,
            textureHandle = textureHandle,
            alphaHandle = alphaHandle,
            intensityHandle = intensityHandle,
            timeHandle = timeHandle,
            resolutionHandle = resolutionHandle,
            paramHandles = paramHandles
        )
    }

    /**
     * Compile and link a program from vertex and fragment shader sources
     */
    fun createProgram(vertexShaderCode: String, fragmentShaderCode: String): Int {
        // Compile shaders
        val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
        val fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)

        // Create program
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)

        // Check link status
        val linkStatus = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
        
        // A zero link status means failure; the program is deleted before throwing so no
        // half-built program reaches the cache.
        if (linkStatus[0] == 0) {
            val error = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            throw RuntimeException("Failed to link shader program: $error")
        }

        // Delete shaders after linking
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)

        return program
    }

    /**
     * Compile shader from source code
     */
    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)

        // Check compile status
        val compileStatus = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0)

        // Zero means compilation failed; the info log is read before deleting the shader, since it
        // is lost after deletion.
        if (compileStatus[0] == 0) {
            val error = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            throw RuntimeException("Failed to compile shader: $error")
        }

        return shader
    }

    /**
     * Generate cache key for layer shader
     */
    private fun generateCacheKey(layer: LayerData): String {
        // The key holds layer ID, custom source hashes, intensity and the params map hash, so any
        // change to intensity or the param set yields a new key and a separately compiled and
        // linked program; programs under earlier keys stay cached until dispose.
        val key = StringBuilder()
        
        // Include layer ID
        key.append("layer_${layer.layerId}")
        
        // Include hashes of custom shader sources
        layer.customVertexShader?.let { key.append("_vertex_${it.hashCode()}") }
        layer.customFragmentShader?.let { key.append("_fragment_${it.hashCode()}") }
        
        // Include shader intensity (affects uniform values but not compiled shader)
        key.append("_intensity_${layer.shaderIntensity}")
        
        // Include shader params hash (affects uniform locations)
        if (layer.shaderParams.isNotEmpty()) {
            key.append("_params_${layer.shaderParams.hashCode()}")
        }

        return key.toString()
    }

    /**
     * Get default vertex shader
     */
    fun getDefaultVertexShader(): String {
        return """
            attribute vec4 a_position;
            attribute vec2 a_texCoord;
            varying vec2 v_texCoord;
            uniform mat4 u_mvpMatrix;
            void main() {
                gl_Position = u_mvpMatrix * a_position;
                v_texCoord = a_texCoord;
            }
        """
    }

    /**
     * Get default fragment shader
     */
    private fun getDefaultFragmentShader(): String {
        // The sampler is samplerExternalOES, so the texture bound to u_texture must be an external
        // OES texture, not a plain 2D one.
        return """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 v_texCoord;
            uniform samplerExternalOES u_texture;
            uniform float u_alpha;
            void main() {
                vec4 color = texture2D(u_texture, v_texCoord);
                gl_FragColor = vec4(color.rgb, color.a * u_alpha);
            }
        """
    }

    /**
     * Dispose all shader programs
     */
    fun dispose() {
        try {
            // Delete cached shader programs
            shaderProgramCache.forEach { (_, program) ->
                if (program != 0) {
                    GLES20.glDeleteProgram(program)
                }
            }
            
            shaderProgramCache.clear()
            shaderAttributeCache.clear()
            
            Log.d(TAG, "Shader manager disposed")
        } catch (e: Exception) {
            Log.e(TAG, "Error disposing shader manager", e)
        }
    }
}
