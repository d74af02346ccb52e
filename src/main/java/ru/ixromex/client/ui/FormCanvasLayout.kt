/*
 * Positions one child view per form element on a canvas, scaling the form's logical coordinates to
 * the current viewport. bind stores the element definitions and clears the cached frame. onMeasure
 * obtains a frame from layoutFor and measures each child to exactly its rect. onLayout places
 * children from that same cached frame. Child i always pairs with element i and rect i. When a new
 * frame is computed, text size, line policy and padding of the children are restyled to match the
 * new scale.
 */
package ru.ixromex.client.ui

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import kotlin.math.roundToInt
import ru.ixromex.client.protocol.FormElementDefinition
import ru.ixromex.client.protocol.FormElementKind
import ru.ixromex.client.protocol.FormFontParser
import ru.ixromex.client.protocol.VerticalContentAlign

class FormCanvasLayout(context: Context) : ViewGroup(context) {
    private var formWidth = FormLayoutCalculator.FALLBACK_WIDTH
    private var formHeight = FormLayoutCalculator.FALLBACK_HEIGHT
    private var elements: List<FormElementDefinition> = emptyList()
    private var computed: FormLayout? = null
    /**
     * The -1 viewport sizes and empty stretch key are sentinels that force a cache miss on the
     * next layoutFor.
     */
    private var lastViewportWidth = -1
    private var lastViewportHeight = -1
    private var lastStretchKey = ""

    init {
        clipChildren = true
        clipToPadding = true
        setBackgroundColor(PikPalette.bg)
    }

    override fun shouldDelayChildPressedState(): Boolean = false

    fun bind(
        formWidth: Int,
        formHeight: Int,
        elements: List<FormElementDefinition>,
    ) {
        this.formWidth = formWidth
        this.formHeight = formHeight
        this.elements = elements
        // Dropping the cached frame and resetting the sentinels makes the next measure pass
        // recompute the layout and restyle the children; requestLayout schedules that pass.
        computed = null
        lastViewportWidth = -1
        lastViewportHeight = -1
        lastStretchKey = ""
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth =
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                // With no width constraint, the previous measured width is reused; on the first
                // pass that is 0, which becomes 1.
                measuredWidth.coerceAtLeast(1)
            } else {
                MeasureSpec.getSize(widthMeasureSpec).coerceAtLeast(1)
            }
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        // Under UNSPECIFIED the calculator receives a viewport height of 0, so it lays out without
        // a height limit.
        val fixedHeight =
            when (heightMode) {
                MeasureSpec.EXACTLY, MeasureSpec.AT_MOST -> parentHeight
                else -> 0
            }
        val frame = layoutFor(parentWidth, fixedHeight)
        // Children past the number of rects are not measured, and rects past the number of
        // children are ignored.
        for (index in 0 until childCount.coerceAtMost(frame.rects.size)) {
            val child = getChildAt(index)
            val rect = frame.rects[index]
            if (rect.width > 0 && rect.height > 0) {
                child.measure(exact(rect.width), exact(rect.height))
            } else {
                // Collapsed rects are measured to 0×0, so the child still gets a measure pass but
                // occupies no space.
                child.measure(zeroExact(), zeroExact())
            }
        }
        val contentHeight = frame.contentHeightPx.coerceAtLeast(1)
        val height =
            when (heightMode) {
                MeasureSpec.EXACTLY -> parentHeight
                // For example, with content of 900 px and AT_MOST 600 px, the height is 600; with
                // content of 400 px it is 400.
                MeasureSpec.AT_MOST -> contentHeight.coerceAtMost(parentHeight.coerceAtLeast(1))
                else -> contentHeight
            }
        setMeasuredDimension(parentWidth, height)
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        // Without a frame from onMeasure, children are left where they are.
        val frame = computed ?: return
        for (index in 0 until childCount.coerceAtMost(frame.rects.size)) {
            val child = getChildAt(index)
            val rect = frame.rects[index]
            if (rect.width > 0 && rect.height > 0) {
                child.layout(rect.left, rect.top, rect.right, rect.bottom)
            } else {
                child.layout(0, 0, 0, 0)
            }
        }
    }

    private fun layoutFor(viewportWidth: Int, viewportHeight: Int): FormLayout {
        // Visible grids and list boxes take up the remaining vertical space.
        val stretchIndices =
            elements.indices.filter { index ->
                val kind = elements[index].kind
                (kind == FormElementKind.DATA_GRID || kind == FormElementKind.LIST_BOX) &&
                    getChildAt(index)?.visibility == View.VISIBLE
            }
        // The joined indices act as a cache key; for example, visible stretch elements 2 and 5
        // give "2, 5".
        val stretchKey = stretchIndices.joinToString()
        val cached = computed
        if (
            cached != null &&
            lastViewportWidth == viewportWidth &&
            lastViewportHeight == viewportHeight &&
            lastStretchKey == stretchKey
        ) {
            // On a cache hit the children are not restyled again.
            return cached
        }

        val rects =
            elements.map { element ->
                LogicalRect(
                    name = element.name,
                    left = element.left,
                    top = element.top,
                    width = element.width,
                    height = element.height,
                )
            }
        val frame =
            FormLayoutCalculator.layout(
                formWidth = formWidth,
                formHeight = formHeight,
                controls = rects,
                viewportWidthPx = viewportWidth,
                viewportHeightPx = viewportHeight,
                stretchIndices = stretchIndices,
            )
        computed = frame
        lastViewportWidth = viewportWidth
        lastViewportHeight = viewportHeight
        lastStretchKey = stretchKey
        // Restyling runs only on a recompute, so text size and padding follow the scale of the
        // current frame.
        applyScaledAppearance(frame)
        return frame
    }

    private fun applyScaledAppearance(frame: FormLayout) {
        // The loop is bounded by the smaller of the child count and the element count, because
        // both lists are indexed together.
        for (index in 0 until childCount.coerceAtMost(elements.size)) {
            val view = getChildAt(index)
            val element = elements[index]
            val font = FormFontParser.parse(element.font)
            val textPx =
                FormTextPolicy.textSizePx(
                    fontLogical = font.size,
                    canvasScale = frame.scale,
                    scaledDensity = resources.displayMetrics.scaledDensity,
                    kind = element.kind,
                    name = element.name,
                )
            val rect = frame.rects.getOrNull(index)
            // An element without a rect is treated as height 0, which matters for line policy,
            // padding and checkbox size.
            val heightPx = rect?.height ?: 0
            if (view is TextView) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                view.includeFontPadding = false
                when (view) {
                    is CheckBox -> {
                        enlargeCheckBox(view, heightPx)
                    }

                    is EditText -> {
                        val padding = scaledPadding(element, frame.scale, heightPx)
                        view.setPadding(padding, 0, padding, 0)
                    }

                    else -> {
                        applyLinePolicy(view, element, heightPx, textPx)
                        val padding = scaledPadding(element, frame.scale, heightPx)
                        view.setPadding(padding, 0, padding, 0)
                    }
                }
            }
        }
    }

    private fun applyLinePolicy(
        view: TextView,
        element: FormElementDefinition,
        heightPx: Int,
        textPx: Float,
    ) {
        // If the rect is tall enough for wrapped text, line and ellipsis limits are removed;
        // otherwise the text is cut to one line ending in an ellipsis.
        if (FormTextPolicy.wraps(heightPx, textPx)) {
            view.isSingleLine = false
            view.maxLines = Int.MAX_VALUE
            view.ellipsize = null
        } else {
            view.maxLines = 1
            view.ellipsize = TextUtils.TruncateAt.END
        }
        if (element.kind == FormElementKind.LABEL) {
            view.gravity = Gravity.START or element.verticalAlign.toGravity()
        }
    }

    private fun enlargeCheckBox(
        view: CheckBox,
        heightPx: Int,
    ) {
        // The box is 82% of the rect height with a floor of 24 dp; for example, 40 px gives 33 px,
        // but at density 2 the floor of 48 px wins.
        val desired =
            (heightPx * 0.82f).roundToInt().coerceAtLeast((24f * resources.displayMetrics.density).roundToInt())
        val current = view.buttonDrawable ?: return
        // The drawable is rewrapped only when its size changes, so repeated restyling does not
        // nest wrappers; mutate keeps the resize off any shared drawable state.
        if (current !is ForcedSizeDrawable || current.size != desired) {
            val base = current.mutate()
            view.buttonDrawable = ForcedSizeDrawable(base, desired)
        }
        view.setPadding(0, 0, 0, 0)
        view.gravity = Gravity.CENTER_VERTICAL
    }

    private fun scaledPadding(
        element: FormElementDefinition,
        scale: Float,
        heightPx: Int,
    ): Int {
        return when {
            element.kind == FormElementKind.LABEL || element.kind == FormElementKind.CHECK_BOX -> 0
            // Rects from 1 to 23 px tall get no padding; height 0 falls through to the scaled
            // value. For example, scale 1.5 gives 3 px.
            heightPx in 1..23 -> 0
            else -> (2f * scale).roundToInt().coerceAtLeast(0)
        }
    }

    private fun exact(size: Int): Int = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)

    private fun zeroExact(): Int = exact(0)
}

/**
 * Supplies only the vertical gravity flag; applyLinePolicy combines it with START for labels.
 */
private fun VerticalContentAlign.toGravity(): Int =
    when (this) {
        VerticalContentAlign.TOP -> Gravity.TOP
        VerticalContentAlign.CENTER -> Gravity.CENTER_VERTICAL
        VerticalContentAlign.BOTTOM -> Gravity.BOTTOM
    }
