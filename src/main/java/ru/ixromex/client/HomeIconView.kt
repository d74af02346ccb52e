/*
 * Draws one vector pictogram, picked by a HomeIcon value, in dark blue with white and orange
 * accents. onDraw maps the view onto a 100 by 100 grid and hands off to one drawing method per
 * icon. Every method shares one Paint and calls fill or stroke to set its style, color and width
 * before each group of shapes. Later shapes paint over earlier ones, so each method relies on the
 * order of its draw calls.
 */
package ru.ixromex.client

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

internal class HomeIconView(
    context: Context,
    private val icon: HomeIcon,
) : View(context) {
    private val dark = Color.rgb(39, 72, 92)
    private val orange = Color.rgb(255, 91, 0)
    /**
     * Round caps and joins stay fixed for the life of the view, while fill and stroke switch
     * style, width and color between shapes.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = dark
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // save and restore bracket the scale, so the canvas matrix is back to its prior state once
        // the icon is drawn.
        canvas.save()
        // Icons are drawn on a 100x100 grid scaled to the view size
        canvas.scale(width / 100f, height / 100f)
        // The scale can differ on each axis, so a 200x100 view stretches x by 2 and y by 1 and
        // turns circles into ellipses.
        when (icon) {
            HomeIcon.PERSON -> person(canvas)
            HomeIcon.SCAN -> scan(canvas)
            HomeIcon.TRUCK -> truck(canvas)
            HomeIcon.CLIPBOARD -> clipboard(canvas)
            HomeIcon.BOX -> box(canvas)
            HomeIcon.GEAR -> gear(canvas)
            HomeIcon.REFRESH -> refresh(canvas)
        }
        canvas.restore()
    }

    private fun fill(color: Int = dark) {
        paint.style = Paint.Style.FILL
        paint.color = color
    }

    /**
     * Width is in grid units, so the default 7 becomes 14 pixels on a 200 by 200 view.
     */
    private fun stroke(color: Int = dark, width: Float = 7f) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width
        paint.color = color
    }

    private fun person(c: Canvas) {
        fill()
        c.drawCircle(50f, 34f, 13f, paint)
        c.drawRoundRect(RectF(25f, 55f, 75f, 83f), 12f, 12f, paint)
    }

    private fun scan(c: Canvas) {
        stroke(width = 6f)
        // Each pair of lines forms an L-shaped corner bracket, and the four brackets frame the
        // bars.
        c.drawLine(18f, 35f, 18f, 20f, paint); c.drawLine(18f, 20f, 34f, 20f, paint)
        c.drawLine(82f, 35f, 82f, 20f, paint); c.drawLine(82f, 20f, 66f, 20f, paint)
        c.drawLine(18f, 65f, 18f, 80f, paint); c.drawLine(18f, 80f, 34f, 80f, paint)
        c.drawLine(82f, 65f, 82f, 80f, paint); c.drawLine(82f, 80f, 66f, 80f, paint)
        // Width is set inside the loop for each bar: the bar at index 2 (x = 53) gets 8 and the
        // others get 5.
        listOf(34f, 43f, 53f, 66f).forEachIndexed { i, x -> paint.strokeWidth = if (i == 2) 8f else 5f; c.drawLine(x, 31f, x, 69f, paint) }
    }

    private fun truck(c: Canvas) {
        fill(); c.drawRoundRect(RectF(7f, 30f, 60f, 70f), 5f, 5f, paint)
        c.drawPath(Path().apply { moveTo(62f, 43f); lineTo(78f, 43f); lineTo(94f, 62f); lineTo(94f, 70f); lineTo(62f, 70f); close() }, paint)
        fill(Color.WHITE); c.drawPath(Path().apply { moveTo(68f, 49f); lineTo(76f, 49f); lineTo(86f, 61f); lineTo(68f, 61f); close() }, paint)
        // Wheels at y 73 with radius 10 reach from 63 to 83, so they cover the bottom edge of the
        // body and cab at y 70.
        fill(); c.drawCircle(28f, 73f, 10f, paint); c.drawCircle(78f, 73f, 10f, paint)
        stroke(Color.WHITE, 5f); c.drawLine(17f, 51f, 45f, 51f, paint)
        stroke(orange, 6f); c.drawLine(34f, 41f, 45f, 51f, paint); c.drawLine(45f, 51f, 34f, 61f, paint)
    }

    private fun clipboard(c: Canvas) {
        // The clip, drawn last, covers the top of the white sheet because its bottom at 28 lies
        // below the sheet's top at 27.
        fill(); c.drawRoundRect(RectF(20f, 16f, 80f, 91f), 7f, 7f, paint)
        fill(Color.WHITE); c.drawRoundRect(RectF(27f, 27f, 73f, 83f), 2f, 2f, paint)
        fill(); c.drawRoundRect(RectF(37f, 8f, 63f, 28f), 7f, 7f, paint)
        stroke(orange, 4f); c.drawLine(34f, 43f, 39f, 48f, paint); c.drawLine(39f, 48f, 47f, 38f, paint)
        // Still uses the orange 4-unit stroke set on the line above.
        c.drawLine(34f, 63f, 39f, 68f, paint); c.drawLine(39f, 68f, 47f, 58f, paint)
        stroke(dark, 4f); c.drawLine(53f, 44f, 67f, 44f, paint); c.drawLine(53f, 64f, 67f, 64f, paint)
    }

    private fun box(c: Canvas) {
        fill()
        // Top, left and right faces are filled separately, with small gaps between them.
        c.drawPath(Path().apply { moveTo(13f, 31f); lineTo(49f, 12f); lineTo(83f, 28f); lineTo(47f, 49f); close() }, paint)
        c.drawPath(Path().apply { moveTo(13f, 34f); lineTo(44f, 52f); lineTo(44f, 88f); lineTo(13f, 70f); close() }, paint)
        c.drawPath(Path().apply { moveTo(50f, 52f); lineTo(83f, 33f); lineTo(83f, 69f); lineTo(50f, 88f); close() }, paint)
        stroke(Color.WHITE, 5f); c.drawLine(30f, 40f, 64f, 21f, paint)
        stroke(orange, 7f); c.drawLine(75f, 78f, 75f, 47f, paint); c.drawLine(75f, 47f, 63f, 59f, paint); c.drawLine(75f, 47f, 87f, 59f, paint)
    }

    private fun gear(c: Canvas) {
        stroke(width = 10f); c.drawCircle(50f, 50f, 24f, paint)
        // The eight spokes sit 45 degrees apart, from radius 30 to 40, with the 10-unit ring
        // stroke still active. Index 2 gives a = 90 degrees, so its spoke runs from (50, 80) to
        // (50, 90). The ring's outer edge is at 29, and the round caps extend each spoke 5 units
        // past its ends, so spokes and ring overlap.
        repeat(8) { index -> val a = Math.toRadians((index * 45).toDouble()); val x1 = (30 * kotlin.math.cos(a)).toFloat() + 50f; val y1 = (30 * kotlin.math.sin(a)).toFloat() + 50f; val x2 = (40 * kotlin.math.cos(a)).toFloat() + 50f; val y2 = (40 * kotlin.math.sin(a)).toFloat() + 50f; c.drawLine(x1, y1, x2, y2, paint) }
        fill(Color.WHITE); c.drawCircle(50f, 50f, 9f, paint)
    }

    private fun refresh(c: Canvas) {
        // Android angles run clockwise from three o'clock, so the arc goes from 35 to 295 degrees
        // and leaves a 100-degree gap at the upper right.
        stroke(width = 7f); c.drawArc(RectF(19f, 19f, 81f, 81f), 35f, 260f, false, paint)
        // This triangle is the arrowhead at the arc's 295-degree end.
        fill(); c.drawPath(Path().apply { moveTo(75f, 18f); lineTo(88f, 34f); lineTo(68f, 35f); close() }, paint)
    }
}
