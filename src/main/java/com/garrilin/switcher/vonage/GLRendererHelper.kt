/*
 * Draws the latest I420 video frame in a GLSurfaceView. displayFrame, called on the SDK's thread,
 * copies the frame's bytes and geometry under lock and marks them new. onDrawFrame, on the GL
 * thread, uploads the three planes as luminance textures when marked, then builds a quad scaled
 * for fit or fill and mirrored when the frame says so. onSurfaceCreated must run before any
 * drawing: it builds the shader program, the three textures and their sampler bindings, and marks
 * a stored frame for upload again.
 */
package com.garrilin.switcher.vonage

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import com.opentok.android.BaseVideoRenderer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Draws the latest I420 frame of a video-call stream: the Y, U and V planes go into three
 * luminance textures and a shader turns them into RGB. Video fit shows the whole frame inside the
 * view, otherwise the frame fills the view and its edges are cut. Disabled video draws black.
 */
class GLRendererHelper : GLSurfaceView.Renderer {

    private val vertexShader = """
        attribute vec4 aPosition;
        attribute vec2 aTextureCoord;
        varying vec2 vTextureCoord;
        void main() {
            gl_Position = aPosition;
            vTextureCoord = aTextureCoord;
        }
    """

    /**
     * y is shifted down by 0.0625 (16 of 256 levels) and stretched by 1.1643, u and v are centred
     * on 0.5, and the constants mix the three into red, green and blue.
     */
    private val fragmentShader = """
        precision mediump float;
        uniform sampler2D Ytex;
        uniform sampler2D Utex;
        uniform sampler2D Vtex;
        varying vec2 vTextureCoord;
        void main() {
            float y = 1.1643 * (texture2D(Ytex, vTextureCoord).r - 0.0625);
            float u = texture2D(Utex, vTextureCoord).r - 0.5;
            float v = texture2D(Vtex, vTextureCoord).r - 0.5;
            gl_FragColor = vec4(y + 1.5958 * v, y - 0.39173 * u - 0.8129 * v, y + 2.017 * u, 1.0);
        }
    """

    /**
     * Guards the frame fields and newFrame between displayFrame and onDrawFrame.
     */
    private val lock = Any()
    // Copy of the latest frame, written on the renderer thread and read on the GL thread.
    private var frameData: ByteBuffer? = null
    private var frameWidth = 0
    private var frameHeight = 0
    private var yStride = 0
    private var uvStride = 0
    private var mirrored = false
    private var newFrame = false

    private var videoFit = false
    private var videoDisabled = false

    /**
     * Zero until onSurfaceChanged; onDrawFrame draws nothing while either is zero.
     */
    private var viewWidth = 0
    private var viewHeight = 0
    private var program = 0
    private val textures = IntArray(3)
    /**
     * Four vertices of x, y, s, t floats: 16 floats, 64 bytes, interleaved with a 16-byte stride.
     */
    private val vertices: FloatBuffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexShader))
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader))
        GLES20.glLinkProgram(program)
        GLES20.glUseProgram(program)
        GLES20.glGenTextures(3, textures, 0)
        // Texture unit i holds plane i, and the sampler uniform of the same index is pointed at
        // it, so upload(i, ...) must use the matching unit.
        for ((i, name) in arrayOf("Ytex", "Utex", "Vtex").withIndex()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i])
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), i)
        }
        // Rows are read tightly packed at their stride width, which need not be a multiple of 4.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        synchronized(lock) {
            // New textures are empty, so the stored frame is uploaded again.
            newFrame = frameData != null
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        viewWidth = width
        viewHeight = height
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        synchronized(lock) {
            val data = frameData
            // The clear above has already run, so these early returns leave the view black.
            if (videoDisabled || data == null || viewWidth == 0 || viewHeight == 0) {
                return
            }
            if (newFrame) {
                // Chroma planes are half height, rounded up: 481 rows give 241.
                val chromaHeight = (frameHeight + 1) / 2
                upload(0, data, 0, yStride, frameHeight)
                // The planes lie back to back: for 640x480 with strides 640 and 320, U starts at
                // 307200 and V at 307200 + 320 * 240 = 384000.
                upload(1, data, yStride * frameHeight, uvStride, chromaHeight)
                upload(2, data, yStride * frameHeight + uvStride * chromaHeight, uvStride, chromaHeight)
                newFrame = false
            }

            // Quad half-sizes in view units: fit keeps both within 1, fill makes both at least 1.
            val frameAspect = frameWidth.toFloat() / frameHeight
            val viewAspect = viewWidth.toFloat() / viewHeight
            var scaleX = 1f
            var scaleY = 1f
            // With fit, a 16:9 frame (1.778) in a square view (1.0) is wider, true matches fit, so
            // scaleY = 0.5625 and bars appear above and below; with fill the else branch gives
            // scaleX = 1.778 and the sides fall outside the view.
            if ((frameAspect > viewAspect) == videoFit) {
                scaleY = viewAspect / frameAspect
            } else {
                scaleX = frameAspect / viewAspect
            }
            if (mirrored) {
                // Negating x swaps the quad's left and right edges, flipping the image without
                // touching texture coordinates.
                scaleX = -scaleX
            }
            // The planes are uploaded with their strides as widths; only the image part is drawn.
            val right = frameWidth.toFloat() / yStride
            // Strip order is top-left, bottom-left, top-right, bottom-right, and t = 0 at the top
            // puts the frame's first row at the top; a 636-wide frame at stride 640 gives right =
            // 0.99375.
            vertices.clear()
            vertices.put(floatArrayOf(
                -scaleX, scaleY, 0f, 0f,
                -scaleX, -scaleY, 0f, 1f,
                scaleX, scaleY, right, 0f,
                scaleX, -scaleY, right, 1f))
        }
        // vertices is only used in this method, on the GL thread, so drawing goes on after the
        // lock is released.
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord")
        vertices.position(0)
        // Positions are read from float offset 0 and texture coordinates from offset 2, both
        // stepping 16 bytes per vertex.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices)
        GLES20.glEnableVertexAttribArray(position)
        vertices.position(2)
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 16, vertices)
        GLES20.glEnableVertexAttribArray(textureCoord)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Keeps a copy of the frame for the next draw and gives the frame back to the SDK.
     */
    fun displayFrame(frame: BaseVideoRenderer.Frame) {
        synchronized(lock) {
            // A duplicate has its own position and limit, so clear makes the copy cover the whole
            // buffer while leaving the SDK buffer's state as it was.
            val source = frame.buffer.duplicate()
            source.clear()
            // The copy buffer only grows: it is reallocated when too small and otherwise reused.
            if (frameData == null || frameData!!.capacity() < source.remaining()) {
                frameData = ByteBuffer.allocateDirect(source.remaining())
            }
            frameData!!.clear()
            frameData!!.put(source)
            frameData!!.flip()
            frameWidth = frame.width
            frameHeight = frame.height
            yStride = frame.ystride
            uvStride = frame.uvStride
            mirrored = frame.isMirroredX
            newFrame = true
        }
        // Recycled only after the bytes are copied, since the next draw reads frameData alone.
        frame.recycle()
    }

    /**
     * Read on the next onDrawFrame; nothing here asks for a redraw.
     */
    fun enableVideoFit(enable: Boolean) {
        videoFit = enable
    }

    fun disableVideo(disable: Boolean) {
        videoDisabled = disable
    }

    private fun upload(texture: Int, data: ByteBuffer, offset: Int, width: Int, height: Int) {
        // slice() begins at the plane's offset, so glTexImage2D reads from there; each call sets
        // the texture size again, so frames of a new size need no other step.
        data.position(offset)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texture)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[texture])
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
            GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data.slice())
        data.position(0)
    }

    /**
     * Returns the compiled shader's handle for glAttachShader.
     */
    private fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }
}
