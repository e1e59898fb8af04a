/*
 * Draws a bar spectrum on a GL surface. Each frame it pulls levels from the supplied source, eases
 * them into a persistent smoothing array, rebuilds two triangles per bar in a CPU array, and
 * copies that into one dynamic vertex buffer for a single draw. onSurfaceCreated must run first,
 * since it builds the program, finds the attribute slots and sizes the GPU buffer that frames only
 * overwrite.
 */
package com.cydario.music.ui.components

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class SpectrumGlRenderer(
    private val dataSource: () -> FloatArray,
) : GLSurfaceView.Renderer {

    /**
     * Keeps each bar's eased level across frames; starting at 0.05, an idle bar's top sits at clip
     * y -0.915.
     */
    private val smooth = FloatArray(512) { 0.05f }
    private var program = 0
    private var vbo = 0
    private var aPos = 0
    private var aUV = 0
    private var aColor = 0

    // 每根柱子 6 个顶点（2 个三角形），每个顶点 8 个 float (x,y,u,v,r,g,b,a)
    private val vertices = FloatArray(8192)
    private val vertexBuffer: FloatBuffer =
        ByteBuffer.allocateDirect(vertices.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        program = createProgram()
        aPos = GLES20.glGetAttribLocation(program, "aPos")
        aUV = GLES20.glGetAttribLocation(program, "aUV")
        aColor = GLES20.glGetAttribLocation(program, "aColor")

        val bufs = IntArray(1)
        GLES20.glGenBuffers(1, bufs, 0)
        vbo = bufs[0]
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        // Allocates the full 32768-byte store once; each frame replaces only its leading part with
        // glBufferSubData, so frame data must fit inside it.
        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            vertices.size * 4,
            vertexBuffer,
            GLES20.GL_DYNAMIC_DRAW,
        )
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, maxOf(width, 1), maxOf(height, 1))
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        val target = dataSource()
        // At most 64 bars are drawn, which needs 64 × 6 × 8 = 3072 floats of the 8192 available.
        val n = minOf(target.size, 64)

        for (i in 0 until n) {
            val t = target[i].coerceIn(0f, 1f)
            // Exponential moving average: a bar at 0.05 receiving 1.0 moves to 0.4775, then about
            // 0.71 on the next frame.
            smooth[i] = smooth[i] * 0.55f + t * 0.45f
        }

        // The clip-space width of 2 is split into equal slots, each bar filling a centred 62%;
        // with 64 bars a slot is 0.03125 and a bar 0.019375 wide.
        val step = 2f / n
        val barW = step * 0.62f
        var idx = 0

        for (i in 0 until n) {
            // Capped at 85%, so a full level puts the bar top at clip y 0.7.
            val h = smooth[i].coerceIn(0f, 1f) * 0.85f
            val x0 = -1f + i * step + (step - barW) / 2f
            val x1 = x0 + barW
            val y0 = -1f
            val y1 = -1f + h * 2f

            // 底部更透明，顶部偏白色高亮
            val c0 = floatArrayOf(1f, 1f, 1f, 0.35f)
            val c1 = floatArrayOf(1f, 1f, 1f, 0.90f)

            // Two triangles per bar; the bottom vertices carry alpha 0.35 and the top 0.90, which
            // the fragment shader scales by 0.42 to a gradient of about 0.147 to 0.378.
            addVertex(idx++, x0, y0, 0f, 0f, c0)
            addVertex(idx++, x1, y0, 0f, 0f, c0)
            addVertex(idx++, x0, y1, 0f, 0f, c1)
            addVertex(idx++, x0, y1, 0f, 0f, c1)
            addVertex(idx++, x1, y0, 0f, 0f, c0)
            addVertex(idx++, x1, y1, 0f, 0f, c1)
        }

        // The buffer is cleared before the put and rewound after it, so GL reads from position 0.
        vertexBuffer.clear()
        vertexBuffer.put(vertices, 0, n * 6 * 8)
        vertexBuffer.position(0)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        GLES20.glBufferSubData(
            GLES20.GL_ARRAY_BUFFER,
            0,
            n * 6 * 8 * 4,
            vertexBuffer,
        )

        GLES20.glUseProgram(program)
        // Each vertex is 32 bytes: position at byte 0, UV at 8 and colour at 16, matching
        // addVertex.
        val stride = 8 * 4
        GLES20.glEnableVertexAttribArray(aPos)
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, stride, 0)
        GLES20.glEnableVertexAttribArray(aUV)
        GLES20.glVertexAttribPointer(aUV, 2, GLES20.GL_FLOAT, false, stride, 2 * 4)
        GLES20.glEnableVertexAttribArray(aColor)
        GLES20.glVertexAttribPointer(aColor, 4, GLES20.GL_FLOAT, false, stride, 4 * 4)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, n * 6)

        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glDisableVertexAttribArray(aUV)
        GLES20.glDisableVertexAttribArray(aColor)
    }

    private fun addVertex(index: Int, x: Float, y: Float, u: Float, v: Float, c: FloatArray) {
        val base = index * 8
        vertices[base] = x
        vertices[base + 1] = y
        vertices[base + 2] = u
        vertices[base + 3] = v
        vertices[base + 4] = c[0]
        vertices[base + 5] = c[1]
        vertices[base + 6] = c[2]
        vertices[base + 7] = c[3]
    }

    /**
     * The fragment shader reads only the alpha of the vertex colour, so the colour's red, green
     * and blue and the UV values do not change output.
     */
    private fun createProgram(): Int {
        val vs = compile(
            GLES20.GL_VERTEX_SHADER,
            """
            attribute vec2 aPos;
            attribute vec2 aUV;
            attribute vec4 aColor;
            varying vec4 vColor;
            varying vec2 vUV;
            void main() {
                gl_Position = vec4(aPos, 0.0, 1.0);
                vColor = aColor;
                vUV = aUV;
            }
        """,
        )
        val fs = compile(
            GLES20.GL_FRAGMENT_SHADER,
            """
            precision mediump float;
            varying vec4 vColor;
            void main() {
                // 纯半透明白色波形带（无条纹）
                gl_FragColor = vec4(1.0, 1.0, 1.0, vColor.a * 0.42);
            }
        """,
        )
        val prog = GLES20.glCreateProgram()
        GLES20.glAttachShader(prog, vs)
        GLES20.glAttachShader(prog, fs)
        GLES20.glLinkProgram(prog)
        return prog
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }

    companion object {
        private const val BAR_COUNT = 36
    }
}
