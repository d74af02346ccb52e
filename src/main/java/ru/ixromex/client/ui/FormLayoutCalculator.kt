package ru.ixromex.client.ui

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Чистая логика без android.*.
 *
 * Правила макета:
 * - канва 1С = полная область формы плюс элементы, выходящие за её границы;
 *   поля ввода масштабируются вместе с панелями, без отдельного увеличения по ширине;
 * - общий масштаб = ширина вьюпорта / ширина канвы;
 * - высота контента = высота канвы (до нижнего края элементов) * масштаб, с округлением вверх;
 * - поле с высотой ≥ 2.2 * размер шрифта (см. [FormTextPolicy.wraps]) — перенос слов;
 * - «стрейч-грид» (таблица/список, растянут по высоте в 1С) подгоняется под высоту
 *   вьюпорта (см. [fitPrimaryGrid]).
 */
object FormLayoutCalculator {

    const val LIMIT = 10_000
    const val FALLBACK_WIDTH = 320
    const val FALLBACK_HEIGHT = 420

    fun layout(
        formWidth: Int,
        formHeight: Int,
        controls: List<LogicalRect>,
        viewportWidthPx: Int,
        viewportHeightPx: Int = 0,
        stretchIndices: Collection<Int> = emptyList(),
    ): FormLayout {
        val viewportWidth = viewportWidthPx.coerceAtLeast(1)
        val formOk = formWidth in 1..LIMIT && formHeight in 1..LIMIT
        val rawWidth = if (formOk) formWidth else FALLBACK_WIDTH
        val rawHeight = if (formOk) formHeight else FALLBACK_HEIGHT

        val sane = controls.filter { it.isSane() }
        // The canvas always covers the form origin and full form size, and controls can only widen
        // it. Example: a form 400 wide with a control at -20 gives a canvas 420 wide, starting at
        // -20.
        val minX = sane.minOfOrNull { it.left }?.coerceAtMost(0) ?: 0
        val minY = sane.minOfOrNull { it.top }?.coerceAtMost(0) ?: 0
        val maxX = sane.maxOfOrNull { it.left + it.width }?.coerceAtLeast(rawWidth) ?: rawWidth
        val maxY = sane.maxOfOrNull { it.top + it.height }?.coerceAtLeast(rawHeight) ?: rawHeight

        var originX = minX
        var originY = minY
        var canvasWidth = maxX - minX
        var canvasHeight = maxY - minY
        // Sane rects can still span up to three times LIMIT, and then the form origin and fallback
        // size are used.
        if (canvasWidth !in 1..LIMIT || canvasHeight !in 1..LIMIT) {
            originX = 0
            originY = 0
            canvasWidth = FALLBACK_WIDTH
            canvasHeight = FALLBACK_HEIGHT
        }

        val scale = viewportWidth.toFloat() / canvasWidth.toFloat()
        // Высота = максимальное фактическое нижнее поле * масштаб.
        val maxBottom = sane.maxOfOrNull { it.top + it.height } ?: (originY + rawHeight)
        canvasHeight = maxBottom - originY
        // Rounding up keeps the bottom edge from being clipped, e.g. 301 * 2.5 = 752.5 becomes
        // 753.
        val scaledCanvasHeight = kotlin.math.ceil(canvasHeight * scale).toInt().coerceAtLeast(1)

        // Every control is mapped, and insane ones become an empty rect, so output indices match
        // the input and stretchIndices keep pointing at the right controls.
        val pixelRects = controls.map { rect ->
            if (!rect.isSane()) {
                PixelRect(0, 0, 0, 0)
            } else {
                // Each edge is rounded on its own, so controls sharing a logical edge also share a
                // pixel edge.
                PixelRect(
                    left = ((rect.left - originX) * scale).roundToInt(),
                    top = ((rect.top - originY) * scale).roundToInt(),
                    right = ((rect.left + rect.width - originX) * scale).roundToInt(),
                    bottom = ((rect.top + rect.height - originY) * scale).roundToInt(),
                )
            }
        }
        // Таблица на всю высоту 1С → заполнить высоту окна (без скролла).
        val (fitted, fittedCanvasHeight) = fitPrimaryGrid(pixelRects, scaledCanvasHeight, viewportHeightPx, stretchIndices)
        return FormLayout(
            scale = scale,
            canvasWidthPx = viewportWidth,
            contentHeightPx = fittedCanvasHeight,
            rects = fitted,
        )
    }

    /**
     * Resize the primary stretch grid (table / list / plain area) so the content fills the
     * viewport height without scroll. The grid keeps its top; its height changes by the
     * difference between viewport and content height (but not below 55% of its height or 80 px),
     * and the content below it shifts accordingly. No-op when the heights already match, or when
     * no valid stretch index is given. With several candidates the lowest one is used.
     */
    internal fun fitPrimaryGrid(
        rects: List<PixelRect>,
        contentHeightPx: Int,
        viewportHeightPx: Int,
        stretchIndices: Collection<Int>,
    ): Pair<List<PixelRect>, Int> {
        // The default viewport height of 0 disables fitting.
        if (viewportHeightPx <= 0 || stretchIndices.isEmpty() || rects.isEmpty()) return rects to contentHeightPx
        // Grid to fit = the lowest stretch grid from 1C (usually the table).
        val valid = stretchIndices.filter { it in rects.indices && rects[it].height > 0 }
        // Of equal bottoms, the first one in stretchIndices order wins.
        val gridIdx = valid.maxByOrNull { rects[it].bottom } ?: return rects to contentHeightPx
        val grid = rects[gridIdx]
        val delta = viewportHeightPx - contentHeightPx
        if (delta == 0) return rects to contentHeightPx

        // Grid height changes by delta; content below the grid shifts by the same amount.
        val minHeight = (grid.height * 55 / 100).coerceAtLeast(80)
        val newHeight = (grid.height + delta).coerceAtLeast(minHeight)
        val actualDelta = newHeight - grid.height
        if (actualDelta == 0) return rects to contentHeightPx

        val gridBottom = grid.bottom
        val fitted = rects.mapIndexed { i, r ->
            when {
                i == gridIdx -> PixelRect(r.left, r.top, r.right, r.top + newHeight)
                // The one-pixel tolerance also shifts controls whose rounded top sits just above
                // the grid's bottom. Anything starting higher stays put, including controls beside
                // the grid.
                r.top >= gridBottom - 1 -> PixelRect(r.left, r.top + actualDelta, r.right, r.bottom + actualDelta)
                else -> r
            }
        }
        // Content height comes from the fitted rects, so it exceeds the viewport when the height
        // floor applied.
        val newContent = fitted.maxOf { it.bottom }.coerceAtLeast(1)
        return fitted to newContent
    }

    private fun LogicalRect.isSane(): Boolean =
        width in 0..LIMIT && height in 0..LIMIT && abs(left) <= LIMIT && abs(top) <= LIMIT
}
