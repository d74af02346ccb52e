/*
 * Parses comma-separated column items, each from a ":"-separated list, into GridColumnDescriptor
 * values. parse first decides whether a bold flag sits in the third slot, which shifts every later
 * positional index by one. It then reads positional fields and name=value options, with options
 * taking precedence for location. Missing or malformed parts fall back to defaults rather than
 * failing.
 */
package ru.ixromex.client.protocol

import java.util.Locale

/**
 * One ":"-separated column item. The prefix is: width, font size, optional
 * bold flag, foreColor, italic, horizontalAlign, columnLocation, columnType.
 * Optional name=value attributes follow in any order.
 */
data class GridColumnDescriptor(
    val raw: String,
    val weight: Int,
    val name: String? = null,
    val location: Int = 0,
    val visible: Boolean = true,
    val rowBand: Int? = null,
    val displayFormat: String? = null,
    val role: ColumnRole = ColumnRole.NONE,
    val fontSize: Int = 8,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val fontColor: String = "",
) {
    companion object {
        /**
         * Empty segments are dropped, so "a::b" yields two descriptors.
         */
        fun parseList(value: String): List<GridColumnDescriptor> =
            value.split(':').filter { it.isNotEmpty() }.map(::parse)

        fun parse(raw: String): GridColumnDescriptor {
            val parts = raw.split(',')
            // The bold flag after the font size is optional; when absent the
            // colour follows the font size directly.
            val hasBoldFlag = parts.getOrNull(2)?.let(::parseBooleanOrNull) != null
            val fontSize = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 8
            val bold = if (hasBoldFlag) parseBoolean(parts.getOrNull(2).orEmpty()) else false
            // With a flag, colour is at index 3 and location at 6; without one, colour is at 2 and
            // location at 5.
            val colorIndex = if (hasBoldFlag) 3 else 2
            val italicIndex = colorIndex + 1
            val alignIndex = italicIndex + 1
            val locationIndex = alignIndex + 1
            val typeIndex = locationIndex + 1

            // Only tokens with a non-empty key before "=" become options; keys are lowercased, and
            // a repeated key keeps its last value.
            val options = parts.drop(typeIndex.coerceAtMost(parts.size)).mapNotNull { token ->
                val separator = token.indexOf('=')
                if (separator <= 0) null else token.substring(0, separator).trim().lowercase(Locale.ROOT) to token.substring(separator + 1).trim()
            }.toMap()

            // An explicit "visible" wins over "hidden", so "hidden=yes" means not visible only
            // when "visible" is absent; with neither, the column is visible.
            val visible = options["visible"]?.let(::parseBoolean)
                ?: options["hidden"]?.let { !parseBoolean(it) } ?: true
            // Unknown or missing role names map to NONE.
            val role = when (options["role"]?.lowercase(Locale.ROOT)) {
                "rowkey", "key" -> ColumnRole.ROW_KEY
                "cell" -> ColumnRole.CELL
                "fact" -> ColumnRole.FACT
                "plan" -> ColumnRole.PLAN
                "auxiliary", "additional" -> ColumnRole.AUXILIARY
                "nomenclature" -> ColumnRole.NOMENCLATURE
                else -> ColumnRole.NONE
            }

            // Location comes from the location option, then the positional slot, then
            // legacyLocation; weight defaults to 15.
            return GridColumnDescriptor(
                raw = raw,
                weight = parts.firstOrNull()?.trim()?.toIntOrNull() ?: 15,
                name = options["name"]?.takeIf(String::isNotBlank),
                location = options["location"]?.toIntOrNull()
                    ?: parts.getOrNull(locationIndex)?.trim()?.toIntOrNull()
                    ?: legacyLocation(parts),
                visible = visible,
                rowBand = options["rowband"]?.toIntOrNull(),
                displayFormat = options["displayformat"],
                role = role,
                fontSize = fontSize.takeIf { it >= 0 } ?: 8,
                bold = bold,
                italic = parts.getOrNull(italicIndex)?.let(::parseBoolean) ?: false,
                fontColor = parts.getOrNull(colorIndex)?.trim().orEmpty(),
            )
        }

        private fun legacyLocation(parts: List<String>): Int {
            // The match is exact and untrimmed, so " left" is not found.
            val alignIndex = parts.indexOfFirst { it.equals("left", true) || it.equals("center", true) || it.equals("right", true) }
            // The alignIndex check stops index -1 from reading parts[0], the weight; for example,
            // "20,9,Red,false,left,3" gives 3.
            return parts.getOrNull(alignIndex + 1).takeIf { alignIndex >= 0 }?.trim()?.toIntOrNull()
                ?: parts.getOrNull(5)?.trim()?.toIntOrNull() ?: 0
        }

        /**
         * Values are not trimmed here, and anything unrecognised counts as false.
         */
        private fun parseBoolean(value: String): Boolean =
            value.equals("true", true) || value == "1" || value.equals("yes", true)

        private fun parseBooleanOrNull(value: String): Boolean? {
            val text = value.trim()
            return when {
                text.equals("true", true) || text == "1" || text.equals("yes", true) -> true
                text.equals("false", true) || text.equals("no", true) -> false
                else -> null
            }
        }
    }
}
