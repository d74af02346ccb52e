/*
 * Wraps another drawable and reports a fixed square intrinsic size, while drawing, alpha, color
 * filter, state and level are forwarded to the wrapped drawable.
 */
package ru.ixromex.client.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

internal class ForcedSizeDrawable(
    private val inner: Drawable,
    val size: Int,
) : Drawable() {

    override fun draw(canvas: Canvas) {
        // The bounds are copied on every draw, so the inner drawable always fills this wrapper's
        // current bounds.
        inner.bounds = bounds
        inner.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        inner.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        inner.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        val opacity = inner.opacity

        // An UNKNOWN opacity from the inner drawable is reported as TRANSLUCENT.
        return if (opacity == PixelFormat.UNKNOWN) {
            PixelFormat.TRANSLUCENT
        } else {
            opacity
        }
    }

    /**
     * Width and height both return size, so the intrinsic size is always square whatever the inner
     * drawable's shape.
     */
    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size

    override fun isStateful(): Boolean = inner.isStateful

    override fun setState(stateSet: IntArray): Boolean = inner.setState(stateSet)

    override fun getState(): IntArray = inner.state

    override fun jumpToCurrentState() {
        inner.jumpToCurrentState()
    }

    /**
     * The inner drawable's result decides whether a redraw is needed.
     */
    override fun onLevelChange(level: Int): Boolean = inner.setLevel(level)
}
