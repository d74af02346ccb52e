package ru.ixromex.client.ui

import ru.ixromex.client.protocol.FormElementKind

/**
 * Логика «как в 1С» по двум параметрам схемы:
 *  - [wraps]: поле выше ~строки → перенос слов (иначе одна строка);
 *  - [boost]: множитель размера текста по типу элемента, отдельно для узкого и широкого окна.
 */
object FormTextPolicy {

    /** Порог масштаба канвы: ниже него окно считается узким. */
    const val NARROW_SCALE = 1.10f

    /**
     * Доп. мультипликаторы текста:
     *  - NARROW_* — масштаб канвы меньше [NARROW_SCALE];
     *  - WIDE_* — масштаб канвы не меньше [NARROW_SCALE].
     */
    const val NARROW_LABEL_BOOST = 1.92f
    const val NARROW_BUTTON_BOOST = 1.76f
    /**
     * Fields get the largest narrow boost but the smallest wide one, so their text changes most
     * between window classes: 2.50 against 1.20.
     */
    const val NARROW_FIELD_BOOST = 2.50f
    /** Множитель подписи «СообщенияТовары» в узком окне. */
    const val NARROW_PROMPT_BOOST = 1.76f
    const val WIDE_LABEL_BOOST = 1.40f
    const val WIDE_BUTTON_BOOST = 1.32f
    const val WIDE_FIELD_BOOST = 1.20f
    const val WIDE_PROMPT_BOOST = 1.40f

    /** Высота от (размер шрифта * 2.2) считается многострочной — переносим слова. */
    fun wraps(heightPx: Int, fontPx: Float): Boolean =
        heightPx >= fontPx * 2.2f

    /** Мультипликатор размера текста для элемента. ≥1. */
    fun boost(kind: FormElementKind, canvasScale: Float, name: String = ""): Float {
        // The scale is viewport width over canvas width, so narrow means the canvas is drawn below
        // 1.10x. Exactly 1.10 counts as wide.
        val narrow = canvasScale < NARROW_SCALE
        // The name match ignores case and only affects LABEL. A button or field with that name
        // gets the ordinary boost.
        val prompt = name.equals("СообщенияТовары", ignoreCase = true)
        return when (kind) {
            FormElementKind.LABEL -> when {
                prompt && narrow -> NARROW_PROMPT_BOOST
                prompt -> WIDE_PROMPT_BOOST
                narrow -> NARROW_LABEL_BOOST
                else -> WIDE_LABEL_BOOST
            }
            FormElementKind.BUTTON -> if (narrow) NARROW_BUTTON_BOOST else WIDE_BUTTON_BOOST
            // Check boxes reuse the label multipliers, and kinds not listed get 1.
            FormElementKind.CHECK_BOX -> if (narrow) NARROW_LABEL_BOOST else WIDE_LABEL_BOOST
            FormElementKind.TEXT_BOX, FormElementKind.DATE_TIME_PICKER ->
                if (narrow) NARROW_FIELD_BOOST else WIDE_FIELD_BOOST
            else -> 1f
        }
    }

    /** Итоговый абсолютный размер текста элемента в пикселях. */
    fun textSizePx(
        fontLogical: Float,
        canvasScale: Float,
        scaledDensity: Float,
        kind: FormElementKind = FormElementKind.UNKNOWN,
        name: String = "",
    ): Float =
        fontLogical * canvasScale * scaledDensity.coerceAtLeast(1f) *
            boost(kind, canvasScale, name)
}
