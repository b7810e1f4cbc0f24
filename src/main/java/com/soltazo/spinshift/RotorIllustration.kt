/*
 * Renders a fixed demo course through a separate CoursePreview, laying it out at this view's size
 * and drawing it every frame.
 */
package com.soltazo.spinshift

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.View

/** A demo course preview, redrawn every frame. */
@SuppressLint("ViewConstructor")
class RotorIllustration(context: Context) : View(context) {
    private val sample = Course(
        "demo", "Demo", 5, 4,
        "11111" + "00001" + "11101" + "10000", 0, 1,
        4, 3,
    )
    private val preview = CoursePreview(context, sample, true)

    override fun onDraw(c: Canvas) {
        // preview is not a child of this view, so nothing else lays it out.
        preview.layout(0, 0, width, height)
        preview.draw(c)
        // The next frame is requested unconditionally.
        postInvalidateOnAnimation()
    }
}
