/*
 * Chooses and sizes the dp spacing of the home screen layout for a given display. forDisplay picks
 * the compact or comfortable preset from the raw pixel size, then passes it to fittedTo. fittedTo
 * compares the summed vertical spans with the available height and, when they overflow, shrinks
 * them all by one shared factor. Horizontal paddings, radii and text sizes are never rescaled,
 * only vertical spans.
 */
package ru.ixromex.client.ui

import kotlin.math.floor

/**
 * Home screen layout metrics.  All sizes are in dp.
 */
data class HomeScreenMetrics(
    val compact: Boolean,

    val padH: Int,
    val padTop: Int,
    val padBottom: Int,

    val logoHeight: Int,
    val cardTop: Int,
    val cardPadH: Int,
    val cardPadTop: Int,
    val cardPadBottom: Int,
    val cardRadius: Float,

    val titleSize: Float,
    val titleIcon: Int,
    val titleGap: Int,

    val inputTop: Int,
    val inputHeight: Int,
    val inputTextSize: Float,
    val inputPadH: Int,
    val scanWidth: Int,

    val buttonTop: Int,
    val buttonHeight: Int,
    val buttonTextSize: Float,
    val buttonRadius: Float,

    val tilesTop: Int,
    val tileHeight: Int,
    val tileIcon: Int,
    val tileGap: Int,
    val tilePadV: Int,
    val tileTextSize: Float,
    val tileRadius: Float,

    val footerTop: Int,
    val footerHeight: Int,
    val footerIcon: Int,
    val footerTextSize: Float,
) {
    /**
     * Sums the vertical spans stacked top to bottom, with titleIcon counted as the title row
     * height; for example comfortable() gives 598 and compact() gives 336.
     */
    fun contentHeightDp(): Int =
        padTop + logoHeight + cardTop + cardPadTop + titleIcon + inputTop +
            inputHeight + buttonTop + buttonHeight + cardPadBottom + tilesTop +
            tileHeight + footerTop + footerHeight + padBottom

    /**
     * Returns these metrics unchanged when the content fits into [heightPx];
     * otherwise scales every vertical span proportionally so that it fits.
     */
    fun fittedTo(heightPx: Int, density: Float): HomeScreenMetrics {
        // A zero or negative height or density would give a zero or negative factor, so the
        // metrics are kept as they are instead.
        if (heightPx <= 0 || density <= 0f) return this
        // Converts dp to px; for example comfortable at density 2 needs 598 × 2 = 1196 px.
        val neededPx = contentHeightDp() * density
        if (neededPx <= heightPx) return this
        // Continuing the example, a height of 1000 px gives a factor of 1000 / 1196 ≈ 0.836, so
        // logoHeight 126 becomes 105.
        return scaledVertically(heightPx / neededPx)
    }

    /**
     * Rounds down so no span grows past its scaled size, but any positive value is kept at no less
     * than 1 dp so that element does not vanish; zero stays zero.
     */
    private fun scaledValue(factor: Float, value: Int): Int =
        floor(value * factor).toInt().coerceAtLeast(if (value > 0) 1 else 0)

    /**
     * Scales only the fields that contentHeightDp sums, plus tileIcon, tilePadV and footerIcon;
     * copy leaves all other fields untouched.
     */
    private fun scaledVertically(factor: Float): HomeScreenMetrics {
        // The scaled container heights are computed first so the icons inside them can be capped
        // to fit.
        val scaledFooterHeight = scaledValue(factor, footerHeight)
        val scaledTileHeight = scaledValue(factor, tileHeight)
        return copy(
            padTop = scaledValue(factor, padTop),
            padBottom = scaledValue(factor, padBottom),
            logoHeight = scaledValue(factor, logoHeight),
            cardTop = scaledValue(factor, cardTop),
            cardPadTop = scaledValue(factor, cardPadTop),
            cardPadBottom = scaledValue(factor, cardPadBottom),
            titleIcon = scaledValue(factor, titleIcon),
            inputTop = scaledValue(factor, inputTop),
            inputHeight = scaledValue(factor, inputHeight),
            buttonTop = scaledValue(factor, buttonTop),
            buttonHeight = scaledValue(factor, buttonHeight),
            tilesTop = scaledValue(factor, tilesTop),
            tileHeight = scaledTileHeight,
            tileIcon = scaledValue(factor, tileIcon)
                .coerceAtMost(scaledTileHeight),
            tilePadV = scaledValue(factor, tilePadV),
            footerTop = scaledValue(factor, footerTop),
            footerHeight = scaledFooterHeight,
            footerIcon = scaledValue(factor, footerIcon)
                .coerceAtMost(scaledFooterHeight),
        )
    }

    /**
     * The width and height thresholds are compared with raw pixels, not dp.
     */
    companion object {
        const val NARROW_WIDTH_PX = 400
        const val SHORT_HEIGHT_PX = 640
        const val SHORT_USABLE_HEIGHT_DP = 350

        fun forDisplay(widthPx: Int, heightPx: Int, density: Float = 1f): HomeScreenMetrics {
            // Either limit alone selects compact; for example a 360 × 800 display is narrower than
            // 400, so it gets compact().
            val base = if (widthPx < NARROW_WIDTH_PX || heightPx < SHORT_HEIGHT_PX) {
                compact()
            } else {
                comfortable()
            }
            // The preset is refitted to the height, so even compact() shrinks further on very
            // short screens.
            return base.fittedTo(heightPx, density)
        }

        /**
         * Layout for narrow or short displays.
         */
        fun compact(): HomeScreenMetrics = HomeScreenMetrics(
            compact = true,
            padH = 12, padTop = 8, padBottom = 6,
            logoHeight = 52,
            cardTop = 8, cardPadH = 12, cardPadTop = 8, cardPadBottom = 8,
            cardRadius = 12f,
            titleSize = 15f, titleIcon = 22, titleGap = 6,
            inputTop = 6, inputHeight = 44, inputTextSize = 16f, inputPadH = 10,
            scanWidth = 48,
            buttonTop = 6, buttonHeight = 42, buttonTextSize = 17f,
            buttonRadius = 9f,
            tilesTop = 8, tileHeight = 76, tileIcon = 42, tileGap = 8,
            tilePadV = 6, tileTextSize = 11f, tileRadius = 10f,
            footerTop = 6, footerHeight = 36, footerIcon = 22,
            footerTextSize = 10f,
        )

        /**
         * Layout for standard portrait phones.
         */
        fun comfortable(): HomeScreenMetrics = HomeScreenMetrics(
            compact = false,
            padH = 18, padTop = 26, padBottom = 18,
            logoHeight = 126,
            cardTop = 22, cardPadH = 16, cardPadTop = 18, cardPadBottom = 16,
            cardRadius = 14f,
            titleSize = 17f, titleIcon = 28, titleGap = 8,
            inputTop = 12, inputHeight = 62, inputTextSize = 18f, inputPadH = 14,
            scanWidth = 64,
            buttonTop = 14, buttonHeight = 58, buttonTextSize = 21f,
            buttonRadius = 11f,
            tilesTop = 20, tileHeight = 112, tileIcon = 62, tileGap = 12,
            tilePadV = 14, tileTextSize = 13f, tileRadius = 13f,
            footerTop = 24, footerHeight = 42, footerIcon = 26,
            footerTextSize = 11f,
        )
    }
}
