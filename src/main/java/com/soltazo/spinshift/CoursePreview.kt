/*
 * Draws a miniature of a course. The terrain bitmap is built once, then scaled evenly to fit the
 * view and centred over a soft shadow. The canvas is then switched to world units so that marks
 * and the rotor are drawn at course scale. Time since the view was built drives their animation.
 * With reduced motion the time stays at zero and no further frames are requested.
 */
package com.soltazo.spinshift

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View

// Scaled course preview: the terrain is drawn once into a bitmap, marks and an optional rotor go on top
class CoursePreview(context: Context, private val course: Course, private val animateRotor: Boolean = false) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
  private val finish = Garage(context).style()
  private val map = Bitmap.createBitmap(course.worldWidth, course.worldHeight, Bitmap.Config.ARGB_8888).also { LabyrinthArt.terrain(Canvas(it), course) }
  private val epoch = SystemClock.uptimeMillis()
  private val reduce = context.reduceMotion()
  private val dst = RectF()

  override fun onDraw(c: Canvas) {
    super.onDraw(c)
    val pad = context.dp(if (animateRotor) 8 else 3).toFloat()
    // The smaller fit ratio keeps the aspect ratio. For example, a 200x100 view with 3px padding
    // and a 400x200 map gives min(194/400, 94/200) = 0.47.
    val scale = minOf((width - 2 * pad).coerceAtLeast(1f) / map.width, (height - 2 * pad).coerceAtLeast(1f) / map.height)
    val w = map.width * scale
    val h = map.height * scale
    val x = (width - w) / 2
    val y = (height - h) / 2
    paint.color = 0x33061716
    // The shadow sits 4 to 7 px below the map.
    c.drawRoundRect(x - 1, y + 4, x + w + 1, y + h + 7, 8f, 8f, paint)
    paint.color = Color.WHITE
    dst.set(x, y, x + w, y + h)
    c.drawBitmap(map, null, dst, paint)

    val t = if (reduce) 0f else (SystemClock.uptimeMillis() - epoch) / 1000f
    c.save()
    c.translate(x, y)
    c.scale(scale, scale)
    for (py in 0 until course.height) for (px in 0 until course.width) when (val k = course.cell(px, py)) {
      '3', '4' -> LabyrinthArt.mark(c, Course.center(px), Course.center(py), k, t)
    }
    if (animateRotor) {
      // The value 1 - cos ranges from 0 to 2, so the rotor slides up to 44 units right, but only
      // when the cell right of the start is not '1'.
      val cx = Course.center(course.startX) + if (course.cell(course.startX + 1, course.startY) != '1') (1 - kotlin.math.cos(t * 1.4f)) * 22f else 0f
      LabyrinthArt.rotor(c, cx, Course.center(course.startY), t * 1.3f, 37f, style = finish)
    }
    c.restore()
    // Only the animated, unreduced preview keeps requesting frames.
    if (animateRotor && !reduce) postInvalidateOnAnimation()
  }
}
