/*
 * Hosts the spectrum renderer on a translucent OpenGL ES 2.0 surface with RGBA8888 and no depth or
 * stencil, layered as a media overlay, redrawn continuously, keeping its context when paused.
 */
package com.cydario.music.ui.components

import android.content.Context
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView

class SpectrumGlView(
    context: Context,
    private val dataSource: () -> FloatArray,
) : GLSurfaceView(context) {

    init {
        setEGLContextClientVersion(2)
        setEGLConfigChooser(8, 8, 8, 8, 0, 0)
        holder.setFormat(PixelFormat.TRANSLUCENT)
        setZOrderMediaOverlay(true)
        setRenderer(SpectrumGlRenderer(dataSource))
        renderMode = RENDERMODE_CONTINUOUSLY
        preserveEGLContextOnPause = true
    }
}
