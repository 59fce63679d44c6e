/*
 * Draws a GLSL transition between two video textures into the current framebuffer by building a
 * shader program on each call, feeding it a full-screen quad, and filling its uniforms from a flat
 * map of floats. The caller must run initialize before renderTransition, because initialize builds
 * the quad buffer and sets the ready flag that each render checks; dispose clears both. Each
 * render compiles and links the shaders, binds the from and to textures to units 0 and 1 and any
 * extra textures from unit 2 up, sets built-in, per-track and custom uniforms, draws, waits for
 * the GPU, then deletes the program. Custom uniforms are sorted by key shape into scalars, indexed
 * vector parts and type hints. Integer versus float comes from those hints, or else from a regex
 * scan of the fragment shader.
 */
package com.example.flutter_mpv_player.transitions

import android.opengl.GLES20
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.regex.Pattern

/**
 * Custom OpenGL renderer for GLSL shader transitions
 * Supports multi-video textures and arbitrary uniforms
 */
class TransitionRenderer {
    /**
     * The default vertex shader passes each clip-space position straight through and maps it to a
     * texture coordinate in _uv by position * 0.5 + 0.5, so corner -1 becomes 0 and corner 1
     * becomes 1. A fragment shader used with it reads that name. The quad is two triangles of
     * three 2D vertices that cover clip space from -1 to 1, which is why the draw uses
     * GL_TRIANGLES with a count of 6.
     */
    companion object {
        private const val TAG = "TransitionRenderer"
        
        // Default vertex shader
        private const val DEFAULT_VERTEX_SHADER = """
            attribute vec2 position;
            varying vec2 _uv;
            void main(void) {
                gl_Position = vec4(position, 0, 1);
                vec2 uv = position * 0.5 + 0.5;
                _uv = vec2(uv.x, uv.y);
            }
        """
        
        // Vertex buffer for full-screen quad
        private val VERTEX_POSITIONS = floatArrayOf(
            -1f, -1f,  // Bottom left
            1f, -1f,   // Bottom right
            -1f, 1f,   // Top left
            -1f, 1f,   // Top left
            1f, -1f,   // Bottom right
            1f, 1f     // Top right
        )
    }
    
    /**
     * Direct, native-order buffer of the 12 quad floats (6 vertices times x and y, 48 bytes),
     * handed to glVertexAttribPointer on each render; GLES20 reads client-side vertex arrays only
     * from direct buffers. It is null until initialize runs and null again after dispose.
     */
    private var vertexBuffer: FloatBuffer? = null
    /**
     * Program handle that dispose deletes when positive; renderTransition makes and deletes its
     * own program on each call and does not store it here.
     */
    private var currentProgram: Int = 0
    /**
     * Gate checked at the start of renderTransition; a successful initialize sets it and dispose
     * clears it.
     */
    private var isInitialized = false
    
    /**
     * Disposes of OpenGL resources
     */
    fun dispose() {
        // glDeleteProgram acts on the GL context current on the calling thread, so this has to run
        // where that context is current; a handle of 0 means there is nothing to delete.
        if (currentProgram > 0) {
            GLES20.glDeleteProgram(currentProgram)
            currentProgram = 0
        }
        // With the buffer dropped and the flag cleared, later renders return false until
        // initialize runs again.
        vertexBuffer = null
        isInitialized = false
        
        Log.d(TAG, "TransitionRenderer disposed")
    }
    
    /**
     * Initializes the transition renderer
     */
    fun initialize(): Boolean {
        // Any exception while allocating or filling the buffer is logged and reported as false,
        // and this call then does not set isInitialized.
        return try {
            // Create vertex buffer
            vertexBuffer = ByteBuffer.allocateDirect(VERTEX_POSITIONS.size * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
            // put leaves the buffer position at its end, so the next line rewinds it to 0;
            // otherwise GL would start reading vertex data past the last float.
            vertexBuffer?.put(VERTEX_POSITIONS)
            vertexBuffer?.position(0)
            
            // Calling initialize again replaces the buffer with a new one and keeps the flag true;
            // it makes no GL calls, so it needs no current context.
            isInitialized = true
            Log.d(TAG, "TransitionRenderer initialized successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize TransitionRenderer", e)
            false
        }
    }
    
    /**
     * Renders a transition between multiple video textures
     * @param fromTexture Texture ID for the "from" video
     * @param toTexture Texture ID for the "to" video
     * @param progress Transition progress (0.0 to 1.0)
     * @param vertexShader Optional custom vertex shader
     * @param fragmentShader Required GLSL fragment shader
     * @param parameters Shader uniform parameters
     * @param additionalTextures Additional texture uniforms, by uniform name
     * @return true if rendering was successful
     */
    fun renderTransition(
        fromTexture: Int,
        toTexture: Int,
        progress: Float,
        vertexShader: String? = null,
        fragmentShader: String,
        parameters: Map<String, Float> = emptyMap(),
        additionalTextures: Map<String, Int> = emptyMap()
    ): Boolean {
        // Both checks return false before any GL call; an empty fragment shader stops here, while
        // one of only whitespace goes on to compilation and fails there.
        if (!isInitialized) {
            Log.w(TAG, "Renderer not initialized")
            return false
        }
        
        if (fragmentShader.isEmpty()) {
            Log.w(TAG, "Empty fragment shader provided")
            return false
        }
        
        // Exceptions from GL or collection work below are caught at the end and reported as false;
        // early returns inside the try, such as a zero viewport or a failed build, also yield
        // false.
        return try {
            // 🔧 Check for OpenGL errors at start
            val initialError = GLES20.glGetError()
            // Errors left pending by earlier GL work are drained so they are not read as errors
            // from this render; glGetError returns one flag per call, hence the loop until
            // GL_NO_ERROR.
            if (initialError != GLES20.GL_NO_ERROR) {
                Log.w(TAG, "🔧 OpenGL error detected before rendering: $initialError")
                // Clear any existing errors
                while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
                    // Clear error queue
                }
            }
            
            // Get current viewport to ensure we're rendering to valid surface
            val viewport = IntArray(4)
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
            Log.d(TAG, "🖼️ Current viewport: ${viewport[0]}, ${viewport[1]}, ${viewport[2]}, ${viewport[3]}")
            
            // The viewport array holds x, y, width and height; a zero width or height leaves no
            // area to draw into, so the render stops before clearing or drawing anything.
            if (viewport[2] == 0 || viewport[3] == 0) {
                Log.e(TAG, "🔧 Invalid viewport size: ${viewport[2]}x${viewport[3]} - cannot render")
                return false
            }
            
            // Clear the background on every frame
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
            // Clearing to opaque black before each draw means pixels the shader discards show
            // black rather than the contents of an earlier frame.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            
            Log.d(TAG, "🎨 Starting transition shader render with cleared background")
            Log.d(TAG, "📜 Fragment shader to compile:")
            Log.d(TAG, fragmentShader)
            Log.d(TAG, "🎛️ All parameters passed: $parameters")
            Log.d(TAG, "🎬 Progress value: $progress")


            
            // Use provided vertex shader or fall back to default
            val effectiveVertexShader = vertexShader?.takeIf { it.isNotBlank() } ?: DEFAULT_VERTEX_SHADER
            // A null, empty or whitespace-only vertexShader all fall back to the default; this log
            // line repeats that test only to report which case applied.
            Log.d(TAG, if (vertexShader == null || vertexShader.isBlank()) "🔧 Using default vertex shader (provided shader was: ${if (vertexShader == null) "null" else "empty/blank"})" else "🔧 Using custom vertex shader")
            Log.d(TAG, "📜 Vertex shader to compile:")
            Log.d(TAG, effectiveVertexShader)
            
            // Build shader program
            val program = buildShaderProgram(effectiveVertexShader, fragmentShader)
            // Because the program is compiled and linked anew on every call and deleted at the
            // end, the shader text can differ between frames; buildShaderProgram returns 0 on any
            // failure, which ends the render with false.
            if (program <= 0) {
                Log.e(TAG, "Failed to build shader program")
                return false
            }
            
            // Use the shader program
            GLES20.glUseProgram(program)
            
            // Set up vertex attributes
            val positionLocation = GLES20.glGetAttribLocation(program, "position")
            // glUseProgram must come before every glUniform call below, because uniform setters
            // write into the program currently in use. The quad is read as two floats per vertex
            // with stride 0, meaning tightly packed, and the vertex shader must name its attribute
            // position for this lookup.
            GLES20.glEnableVertexAttribArray(positionLocation)
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
            
            // Bind the "from" and "to" textures
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            // The sampler uniform receives the unit index, not the texture id, so from is always
            // sampled from unit 0 and to from unit 1. Both are bound as GL_TEXTURE_2D.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fromTexture)
            val fromLoc = GLES20.glGetUniformLocation(program, "from")
            // A location of -1 means the linked program has no active uniform of that name, which
            // includes one the compiler dropped as unused; the set is then skipped without error,
            // though the texture stays bound.
            if (fromLoc >= 0) {
                GLES20.glUniform1i(fromLoc, 0)
                Log.d(TAG, "🖼️ Bound from texture (2D): $fromTexture to unit 0")
            }
            
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, toTexture)
            val toLoc = GLES20.glGetUniformLocation(program, "to")
            if (toLoc >= 0) {
                GLES20.glUniform1i(toLoc, 1)
                Log.d(TAG, "🖼️ Bound to texture (2D): $toTexture to unit 1")
            }
            
            // Bind additional textures dynamically
            var textureUnit = 2
            for ((textureName, textureId) in additionalTextures) {
                // Extra textures take units 2 through 31 in the map's iteration order. Because
                // continue leaves textureUnit at 32, every entry after the limit is skipped and
                // logged: 30 entries fill units 2 to 31, and a 31st is skipped.
                if (textureUnit >= 32) {
                    Log.w(TAG, "⚠️ Too many textures, skipping '$textureName' (max 32 texture units)")
                    continue
                }
                
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit)
                
                // Always bound as TEXTURE_2D
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
                
                val uniformLocation = GLES20.glGetUniformLocation(program, textureName)
                if (uniformLocation >= 0) {
                    GLES20.glUniform1i(uniformLocation, textureUnit)
                    Log.d(TAG, "🖼️ Bound additional texture '$textureName': $textureId to unit $textureUnit")
                } else {
                    Log.w(TAG, "⚠️ Additional texture uniform '$textureName' not found in shader")
                }
                
                // The counter advances even when the uniform was not found, so an unmatched name
                // still uses up a unit.
                textureUnit++
            }
            
            // Set progress uniform
            val progressLoc = GLES20.glGetUniformLocation(program, "progress")
            // progress is passed through without clamping, so values outside 0 to 1 reach the
            // shader as given.
            if (progressLoc >= 0) {
                GLES20.glUniform1f(progressLoc, progress)
                Log.d(TAG, "🎬 Set progress uniform = $progress")
            }
            
            // Set aspect ratio uniforms, defaulting to 16:9
            val ratioLoc = GLES20.glGetUniformLocation(program, "ratio")
            // A missing ratio, _fromR or _toR falls back to 1920/1080, about 1.7778, the 16:9
            // ratio. These keys, fitMode and the track keys are in the skip list below, so the
            // custom-parameter pass does not set them a second time.
            if (ratioLoc >= 0) {
                GLES20.glUniform1f(ratioLoc, parameters["ratio"] ?: (1920f / 1080f))
            }
            
            val fromRLoc = GLES20.glGetUniformLocation(program, "_fromR")
            if (fromRLoc >= 0) {
                GLES20.glUniform1f(fromRLoc, parameters["_fromR"] ?: (1920f / 1080f))
            }
            
            val toRLoc = GLES20.glGetUniformLocation(program, "_toR")
            if (toRLoc >= 0) {
                GLES20.glUniform1f(toRLoc, parameters["_toR"] ?: (1920f / 1080f))
            }
            
            // Set fit mode uniform
            val fitModeLoc = GLES20.glGetUniformLocation(program, "fitMode")
            // fitMode is sent with glUniform1f and defaults to 0 when absent.
            if (fitModeLoc >= 0) {
                GLES20.glUniform1f(fitModeLoc, parameters["fitMode"] ?: 0f)
            }
            
            // Set per-track position and transform uniforms
            setTrackProperties(program, parameters, "from")
            // Each call looks up uniforms named with the prefix, such as fromX or toAlpha, so the
            // shader can place each track separately; absent keys get neutral defaults.
            setTrackProperties(program, parameters, "to")
            
            // Set custom parameters - handle scalar types directly
            Log.d(TAG, "🔧 Processing custom parameters: ${parameters.size} total parameters")
            Log.d(TAG, "📊 All parameters: $parameters")
            
            // vectorParams gathers indexed parts by base name, vectorTypes holds the explicit
            // hints from _array_type keys, and scalarParams holds every other key that is neither
            // built in nor a hint.
            val vectorParams = mutableMapOf<String, MutableList<Float>>()
            val vectorTypes = mutableMapOf<String, Boolean>() // true for int, false for float
            val scalarParams = mutableMapOf<String, Float>()
            
            // The skip list is rebuilt for each key; a key found in it is left alone here because
            // the dedicated setters above have already sent it.
            for ((key, value) in parameters) {
                // Skip built-in uniforms and track properties
                if (key in listOf("ratio", "_fromR", "_toR", "fitMode",
                                 "fromX", "fromY", "fromWidth", "fromHeight", "fromAlpha", "fromRotation", 
                                 "fromScaleX", "fromScaleY", "fromVisible", "fromSelected",
                                 "toX", "toY", "toWidth", "toHeight", "toAlpha", "toRotation",
                                 "toScaleX", "toScaleY", "toVisible", "toSelected")) continue
                
                // The _array_type test must run before the _type test, since every _array_type key
                // also ends in _type. A value above 0.5 marks integer, so 1.0 gives int and 0.0
                // gives float; a hint with no matching indexed keys has no effect.
                Log.d(TAG, "🔍 Processing custom parameter: '$key' = $value")
                
                // Check if this is an array type info parameter (ends with _array_type)
                if (key.endsWith("_array_type")) {
                    val baseName = key.removeSuffix("_array_type")
                    vectorTypes[baseName] = value > 0.5f // Convention: > 0.5 means integer
                    Log.d(TAG, "🏷️ Detected array type for '$baseName': ${if (value > 0.5f) "INTEGER" else "FLOAT"}")
                    continue
                }
                
                // Scalar type info (ends with _type) is read when the scalar is set
                if (key.endsWith("_type")) continue
                
                // Check if this is a vector parameter (e.g., "to_0", "from_1", etc.)
                if (key.contains("_") && key.substringAfterLast("_").toIntOrNull() != null) {
                    // A key counts as a vector part when the text after its last underscore parses
                    // as an integer: offset_0 = 0.2 and offset_1 = 0.5 give offset = [0.2, 0.5]. A
                    // name such as blend_mode has no numeric suffix and stays scalar, as does one
                    // ending in an underscore, such as x_.
                    val baseName = key.substringBeforeLast("_")
                    val index = key.substringAfterLast("_").toInt()
                    
                    // Lists grow to index + 1 and are padded with 0, so key order does not matter
                    // and gaps read as zero: v_2 = 5 alone gives v = [0, 0, 5], sent as a vec3.
                    // Suffixes such as 1 and 01 parse to the same index, and the key iterated
                    // later wins.
                    if (!vectorParams.containsKey(baseName)) {
                        vectorParams[baseName] = mutableListOf()
                    }
                    
                    // Ensure the list is large enough
                    while (vectorParams[baseName]!!.size <= index) {
                        vectorParams[baseName]!!.add(0f)
                    }
                    
                    vectorParams[baseName]!![index] = value
                } else {
                    // Scalar parameter
                    scalarParams[key] = value
                }
            }
            
            // Process scalar parameters first
            Log.d(TAG, "🔧 Setting scalar parameters: ${scalarParams.size} parameters")
            Log.d(TAG, "📊 Scalar parameters: $scalarParams")
            // A key_type hint above 0.5 picks int; without a hint, isIntegerUniform scans the
            // fragment shader. The int path uses toInt, which truncates toward zero, so 2.7
            // becomes 2 and -1.5 becomes -1.
            for ((key, value) in scalarParams) {
                val location = GLES20.glGetUniformLocation(program, key)
                Log.d(TAG, "🎯 Looking for scalar uniform '$key', location = $location")
                if (location >= 0) {
                    // Use type info if available, otherwise fall back to shader analysis
                    val typeKey = "${key}_type"
                    // The hint is read from the raw parameters map, because the loop above skipped
                    // _type keys instead of storing them.
                    val hasTypeInfo = parameters.containsKey(typeKey)
                    val isInteger = if (hasTypeInfo) {
                        parameters[typeKey]!! > 0.5
                    } else {
                        isIntegerUniform(fragmentShader, key)
                    }
                    
                    // isIntegerUniform runs again here only to build the log text, so a scalar can
                    // cost two regex scans.
                    Log.d(TAG, "🔢 Type detection for '$key': isInteger = $isInteger (hasTypeInfo: $hasTypeInfo, shader analysis: ${isIntegerUniform(fragmentShader, key)})")
                    
                    if (isInteger) {
                        GLES20.glUniform1i(location, value.toInt())
                        Log.d(TAG, "Set int uniform '$key' = ${value.toInt()} (from ${if (hasTypeInfo) "type info" else "shader analysis"})")
                    } else {
                        GLES20.glUniform1f(location, value)
                        Log.d(TAG, "Set float uniform '$key' = $value (from ${if (hasTypeInfo) "type info" else "shader analysis"})")
                    }
                } else {
                    Log.w(TAG, "⚠️ Uniform '$key' not found in shader")
                }
            }
            
            // Set vector parameters respecting their type
            Log.d(TAG, "🔧 Setting vector parameters: ${vectorParams.size} parameters")
            Log.d(TAG, "📊 Vector parameters: $vectorParams")
            Log.d(TAG, "🏷️ Vector types: $vectorTypes")
            // An explicit _array_type hint decides the type; otherwise the shader scan does, and
            // that scan recognises only int and ivec declarations, so every other type takes the
            // float path.
            for ((baseName, components) in vectorParams) {
                val location = GLES20.glGetUniformLocation(program, baseName)
                Log.d(TAG, "🎯 Looking for uniform '$baseName', location = $location")
                if (location >= 0) {
                    // Use explicit type if available, otherwise fall back to shader analysis
                    val isInteger = vectorTypes[baseName] ?: isIntegerUniform(fragmentShader, baseName)
                    Log.d(TAG, "🔢 Type detection for '$baseName': isInteger = $isInteger (from types: ${vectorTypes[baseName]}, shader analysis: ${isIntegerUniform(fragmentShader, baseName)})")
                    
                    // After padding, the size equals the highest index plus 1: col_0 to col_2 give
                    // 3 parts and a glUniform3 call. Sizes from 1 to 4 use the matching glUniform1
                    // to glUniform4 call, and any larger size is only logged.
                    when (components.size) {
                        1 -> {
                            if (isInteger) {
                                GLES20.glUniform1i(location, components[0].toInt())
                                Log.d(TAG, "✅ Set int uniform '$baseName' = ${components[0].toInt()} (from type info: $isInteger)")
                            } else {
                                GLES20.glUniform1f(location, components[0])
                                Log.d(TAG, "Set float uniform '$baseName' = ${components[0]}")
                            }
                        }
                        2 -> {
                            if (isInteger) {
                                GLES20.glUniform2i(location, components[0].toInt(), components[1].toInt())
                                Log.d(TAG, "✅ Set ivec2 uniform '$baseName' = [${components[0].toInt()}, ${components[1].toInt()}] (from type info: $isInteger)")
                            } else {
                                GLES20.glUniform2f(location, components[0], components[1])
                                Log.d(TAG, "Set vec2 uniform '$baseName' = [${components[0]}, ${components[1]}]")
                            }
                        }
                        3 -> {
                            if (isInteger) {
                                GLES20.glUniform3i(location, components[0].toInt(), components[1].toInt(), components[2].toInt())
                                Log.d(TAG, "✅ Set ivec3 uniform '$baseName' = [${components[0].toInt()}, ${components[1].toInt()}, ${components[2].toInt()}] (from type info: $isInteger)")
                            } else {
                                GLES20.glUniform3f(location, components[0], components[1], components[2])
                                Log.d(TAG, "Set vec3 uniform '$baseName' = [${components[0]}, ${components[1]}, ${components[2]}]")
                            }
                        }
                        4 -> {
                            if (isInteger) {
                                GLES20.glUniform4i(location, components[0].toInt(), components[1].toInt(), components[2].toInt(), components[3].toInt())
                                Log.d(TAG, "✅ Set ivec4 uniform '$baseName' = [${components[0].toInt()}, ${components[1].toInt()}, ${components[2].toInt()}, ${components[3].toInt()}] (from type info: $isInteger)")
                            } else {
                                GLES20.glUniform4f(location, components[0], components[1], components[2], components[3])
                                Log.d(TAG, "Set vec4 uniform '$baseName' = [${components[0]}, ${components[1]}, ${components[2]}, ${components[3]}]")
                            }
                        }
                        else -> Log.w(TAG, "Unsupported vector size for parameter '$baseName': ${components.size}")
                    }
                } else {
                    Log.w(TAG, "⚠️ Vector uniform '$baseName' not found in shader")
                }
            }
            
            // Draw the full-screen quad
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6)
            
            // Ensure rendering is complete before cleanup
            GLES20.glFlush()
            // glFinish blocks until the GPU has completed the draw, so the frame is finished when
            // renderTransition returns true.
            GLES20.glFinish()
            
            // Clean up
            GLES20.glDisableVertexAttribArray(positionLocation)
            // The program is unbound and then deleted on every successful call, so no program
            // carries over between renders; texture bindings and the active texture unit stay as
            // set above.
            GLES20.glUseProgram(0)
            GLES20.glDeleteProgram(program)
            
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to render transition", e)
            false
        }
    }
    
    /**
     * Compiles both stages, links them, and returns the program handle, or 0 on any failure after
     * deleting every object it created. After a good link the shader objects are deleted as well;
     * GL keeps attached shaders alive, so the program stays usable and frees them along with
     * itself.
     */
    private fun buildShaderProgram(vertexShader: String, fragmentShader: String): Int {
        val vertexShaderId = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader)
        if (vertexShaderId == 0) {
            Log.e(TAG, "Failed to compile vertex shader")
            return 0
        }
        
        val fragmentShaderId = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)
        if (fragmentShaderId == 0) {
            GLES20.glDeleteShader(vertexShaderId)
            Log.e(TAG, "Failed to compile fragment shader")
            return 0
        }
        
        val program = GLES20.glCreateProgram()
        if (program == 0) {
            GLES20.glDeleteShader(vertexShaderId)
            GLES20.glDeleteShader(fragmentShaderId)
            Log.e(TAG, "Failed to create program")
            return 0
        }
        
        GLES20.glAttachShader(program, vertexShaderId)
        GLES20.glAttachShader(program, fragmentShaderId)
        GLES20.glLinkProgram(program)
        
        val linkStatus = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
        // A failed link logs the info log before the program and both shaders are deleted, since
        // the log cannot be read once the program is gone.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetProgramInfoLog(program)
            Log.e(TAG, "Failed to link program: $log")
            GLES20.glDeleteProgram(program)
            GLES20.glDeleteShader(vertexShaderId)
            GLES20.glDeleteShader(fragmentShaderId)
            return 0
        }
        
        GLES20.glDeleteShader(vertexShaderId)
        GLES20.glDeleteShader(fragmentShaderId)
        return program
    }
    
    /**
     * Returns a compiled shader handle or 0. The glGetError call at the start only logs and
     * consumes one pending error flag; it does not stop compilation.
     */
    private fun compileShader(type: Int, source: String): Int {
        // 🔧 Check for OpenGL errors
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            Log.w(TAG, "🔧 OpenGL error before creating shader: $error")
        }
        
        val shader = GLES20.glCreateShader(type)
        // glCreateShader returns 0 when no shader object can be made, for example when no GL
        // context is current on this thread.
        if (shader == 0) {
            Log.e(TAG, "Failed to create ${if (type == GLES20.GL_VERTEX_SHADER) "vertex" else "fragment"} shader - OpenGL error: ${GLES20.glGetError()}")
            
            // 🔧 This could indicate OpenGL context issues
            Log.e(TAG, "🔧 OpenGL context might be invalid or lost")
            return 0
        }
        
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        
        val compileStatus = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
        // On a compile failure the info log and the full source are logged, then the shader is
        // deleted so the caller only needs to handle the 0 result.
        if (compileStatus[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetShaderInfoLog(shader)
            Log.e(TAG, "Failed to compile ${if (type == GLES20.GL_VERTEX_SHADER) "vertex" else "fragment"} shader: $log")
            Log.e(TAG, "🔧 Shader source that failed to compile:")
            Log.e(TAG, source)
            GLES20.glDeleteShader(shader)
            return 0
        }
        
        return shader
    }
    
    /**
     * Check if the fragment shader contains external texture samplers
     * This is a heuristic based on common patterns
     */
    private fun isExternalTexture(fragmentShader: String): Boolean {
        // Plain substring tests, so a match anywhere in the text counts, including inside a
        // comment.
        return fragmentShader.contains("samplerExternalOES") || 
               fragmentShader.contains("GL_OES_EGL_image_external")
    }
    
    /**
     * Check if a uniform is declared as an integer type in the shader
     */
    private fun isIntegerUniform(fragmentShader: String, uniformName: String): Boolean {
        // Returns true when some uniform declaration gives uniformName an int or ivec type;
        // anything else, including a name that is not declared at all, counts as float.
        Log.d(TAG, "🔍 Analyzing uniform type for '$uniformName' in shader")
        Log.d(TAG, "📜 Shader content: ${fragmentShader.take(200)}...") // First 200 chars
        
        // Types are tried in order and the first match returns: for uniform mediump int count; the
        // int pattern already matches, while uniform highp ivec2 offset; fails the int pattern and
        // matches on ivec2.
        val patterns = listOf("int", "ivec2", "ivec3", "ivec4")
        for (pattern in patterns) {
            // The uniform name goes into the regex unquoted, so any regex metacharacters in it are
            // read as pattern syntax. The match ignores case, so "uniform INT n" counts too. A
            // precision qualifier may stand before the type, and the name must end at a word
            // boundary, so "uniform int nCount" does not count for "n".
            val regex = Pattern.compile("uniform\\s+(?:(?:lowp|mediump|highp)\\s+)?" + pattern + "\\s+" + uniformName + "\\b\\s*[;]?.*", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE)
            val matcher = regex.matcher(fragmentShader)
            if (matcher.find()) {
                Log.d(TAG, "🔢 Detected integer uniform: '$uniformName' as type '$pattern'")
                return true
            }
        }
        
        // Also check for common comment patterns that hint at integer type
        val regex = Pattern.compile("uniform\\s+(int|ivec[234])\\s+" + uniformName + "\\s*;\\s*//.*", Pattern.CASE_INSENSITIVE or Pattern.MULTILINE)
        // This second pattern requires a semicolon and then a line comment after the name, and it
        // allows no precision qualifier.
        val matcher = regex.matcher(fragmentShader)
        if (matcher.find()) {
            Log.d(TAG, "🔢 Detected integer uniform with comment: '$uniformName'")
            return true
        }
        
        Log.d(TAG, "🔸 Detected float uniform: '$uniformName'")
        return false
    }
    
    /**
     * Set per-track position and transform uniforms
     */
    private fun setTrackProperties(program: Int, parameters: Map<String, Float>, prefix: String) {
        // Sends ten float uniforms named prefix plus field, with neutral defaults: position 0,
        // size 1, alpha 1, rotation 0, scale 1, visible 1, selected 0. Every one goes through
        // glUniform1f, so the shader declares them as float.
        setUniformFloat(program, "${prefix}X", parameters["${prefix}X"] ?: 0f)
        setUniformFloat(program, "${prefix}Y", parameters["${prefix}Y"] ?: 0f)
        setUniformFloat(program, "${prefix}Width", parameters["${prefix}Width"] ?: 1.0f)
        setUniformFloat(program, "${prefix}Height", parameters["${prefix}Height"] ?: 1.0f)
        setUniformFloat(program, "${prefix}Alpha", parameters["${prefix}Alpha"] ?: 1.0f)
        setUniformFloat(program, "${prefix}Rotation", parameters["${prefix}Rotation"] ?: 0f)
        setUniformFloat(program, "${prefix}ScaleX", parameters["${prefix}ScaleX"] ?: 1.0f)
        setUniformFloat(program, "${prefix}ScaleY", parameters["${prefix}ScaleY"] ?: 1.0f)
        setUniformFloat(program, "${prefix}Visible", parameters["${prefix}Visible"] ?: 1.0f)
        setUniformFloat(program, "${prefix}Selected", parameters["${prefix}Selected"] ?: 0.0f)
        
        Log.d(TAG, "🎯 Set $prefix track properties: position, transform, and state uniforms")
    }
    
    /**
     * Helper to set a float uniform
     */
    private fun setUniformFloat(program: Int, name: String, value: Float) {
        // The location is looked up on every call because each render links a new program; a
        // missing uniform is only logged at verbose level.
        val location = GLES20.glGetUniformLocation(program, name)
        if (location >= 0) {
            GLES20.glUniform1f(location, value)
            Log.v(TAG, "✅ Set uniform '$name' = $value")
        } else {
            Log.v(TAG, "⚠️ Uniform '$name' not found in shader")
        }
    }
}
