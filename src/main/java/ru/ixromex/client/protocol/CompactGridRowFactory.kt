/*
 * Builds a compact row summary from grid column descriptors and raw cell strings. create first
 * assigns a role to each column through CompactColumnRoles, then realigns the values with
 * alignInsertedColumns. It then picks a title column and gathers extra, cell, plan and fact values
 * into detail lines. Every later step indexes the realigned list, so alignment has to come first.
 * The object keeps only regexes and holds no mutable state.
 */
package ru.ixromex.client.protocol

object CompactGridRowFactory {
    fun create(columns: List<GridColumnDescriptor>, rawValues: List<String>): CompactGridRow {
        val roles = CompactColumnRoles.of(columns)
        val values = alignInsertedColumns(columns.size, roles, rawValues)
        val titleIndex = titleIndex(columns, roles, values)
        // Extra columns must be visible, not italic, with positive weight and font size above 1,
        // and either AUXILIARY or unroled in location 1; the title column is left out so it does
        // not appear twice.
        val extraIndexes = roles.indices.filter { index ->
            index != titleIndex &&
                columns[index].visible &&
                !columns[index].italic &&
                columns[index].weight > 0 &&
                columns[index].fontSize > 1 &&
                (
                    roles[index] == ColumnRole.AUXILIARY ||
                        (roles[index] == ColumnRole.NONE && columns[index].location == 1)
                    )
        }
        val quantityIndex = indexOfRole(roles, ColumnRole.FACT)
        val quantityFormat = quantityIndex?.let { columns[it].displayFormat }
        val planIndex = indexOfRole(roles, ColumnRole.PLAN)
        // A missing PLAN or FACT role, or a missing value, gives an empty string rather than null.
        val plan = planIndex?.let { values.getOrNull(it) }.orEmpty()
        val fact = quantityIndex?.let { values.getOrNull(it) }.orEmpty()
        val extras = extraIndexes.mapNotNull { index -> values.getOrNull(index)?.takeIf(String::isNotBlank) }
        val bins = roles.indices
            .filter { index -> roles[index] == ColumnRole.CELL }
            .map { index -> values.getOrNull(index).orEmpty() }
            .filter(String::isNotBlank)
            .joinToString(", ")
        // Cell and extra indexes are merged and sorted, so detail lines follow column order rather
        // than role order.
        val detailIndexes = (roles.indices.filter { index -> roles[index] == ColumnRole.CELL } + extraIndexes)
            .distinct()
            .sorted()
        val detailLines = detailLinesPreservingEmptyCell(columns, roles, values, detailIndexes, extraIndexes)
        val otherDetails = detailLines.map { it.text }.filter(String::isNotBlank).joinToString(" / ")
        // Quantity text is built only when the FACT column carries a display format; otherwise it
        // is null.
        return CompactGridRow(
            values.getOrNull(titleIndex).orEmpty(),
            otherDetails,
            quantityFormat?.let { format ->
                GridDisplayFormatter.expand(format, values, fact, plan, quantityIndex)
            },
            plan,
            fact,
            "",
            bins,
            extras,
            detailLines
        )
    }

    /**
     * Turns indexOf's -1 into null for use with let and orEmpty; the first column with the role
     * wins.
     */
    private fun indexOfRole(roles: List<ColumnRole>, role: ColumnRole): Int? =
        roles.indexOf(role).takeIf { it >= 0 }

    /**
     * The title is the nomenclature column unless its value matches documentLineNumber. Otherwise
     * it is the first location-1 column that is not CELL, PLAN or FACT, whose value is non-blank,
     * does not match documentLineNumber and is not brown. Failing that, it falls back to
     * nomenclature even when that value matched, then to column 0.
     */
    private fun titleIndex(columns: List<GridColumnDescriptor>, roles: List<ColumnRole>, values: List<String>): Int {
        val nomenclatureIndex = roles.indexOf(ColumnRole.NOMENCLATURE).takeIf { it >= 0 }
        if (nomenclatureIndex != null && !documentLineNumber.matches(values.getOrNull(nomenclatureIndex).orEmpty())) {
            return nomenclatureIndex
        }
        val firstBandIndex = columns.indices.firstOrNull { index ->
            columns[index].location == 1 &&
                roles[index] != ColumnRole.CELL &&
                roles[index] != ColumnRole.PLAN &&
                roles[index] != ColumnRole.FACT &&
                values.getOrNull(index).orEmpty().isNotBlank() &&
                !documentLineNumber.matches(values[index]) &&
                !isBrownColor(columns[index].fontColor)
        }
        return firstBandIndex ?: nomenclatureIndex ?: 0
    }

    /**
     * Anything other than exactly three integer channels counts as not brown; for example,
     * channels 150, 60, 20 are brown, while 150, 60, 51 are not.
     */
    private fun isBrownColor(color: String): Boolean {
        val channels = color.split(*charArrayOf())
        if (channels.size != 3) {
            return false
        }
        val red = channels[0].trim().toIntOrNull() ?: return false
        val green = channels[1].trim().toIntOrNull() ?: return false
        val blue = channels[2].trim().toIntOrNull() ?: return false
        return red in 120..180 && green in 30..90 && blue <= 50
    }

    /**
     * Blank values are skipped, except that one empty placeholder line is emitted for the first
     * blank cell. This happens only when some extra has a value and no non-blank cell came
     * earlier.
     */
    private fun detailLinesPreservingEmptyCell(
        columns: List<GridColumnDescriptor>,
        roles: List<ColumnRole>,
        values: List<String>,
        detailIndexes: List<Int>,
        extraIndexes: List<Int>
    ): List<CompactDetailLine> {
        val lines = mutableListOf<CompactDetailLine>()
        var emittedEmptyCell = false
        // Computed before the loop so the placeholder decision sees every extra, including extras
        // that come after the cell.
        val hasExtraDetails = extraIndexes.any { index -> !values.getOrNull(index).isNullOrBlank() }
        detailIndexes.forEach { index ->
            val value = values.getOrNull(index).orEmpty()
            if (value.isBlank()) {
                if (roles[index] == ColumnRole.CELL && hasExtraDetails && !emittedEmptyCell) {
                    lines += CompactDetailLine(
                        text = "",
                        fontSize = columns[index].fontSize.coerceAtLeast(8),
                        fontColor = columns[index].fontColor,
                        bold = columns[index].bold
                    )
                    emittedEmptyCell = true
                }
                return@forEach
            }
            if (roles[index] == ColumnRole.CELL) {
                // A real cell value also suppresses any later placeholder.
                emittedEmptyCell = true
            }
            lines += CompactDetailLine(
                text = value,
                fontSize = columns[index].fontSize.coerceAtLeast(8),
                fontColor = columns[index].fontColor,
                bold = columns[index].bold,
                auxiliary = roles[index] == ColumnRole.AUXILIARY
            )
        }
        return lines
    }

    private val quantityValue = Regex("")
    private val labelledExtra = Regex("")
    private val documentLineNumber = Regex("")

    // When both quantity columns exist, the fact value is blank, the plan value
    // matches quantityValue and the first non-blank cell value is not a storage
    // address, the values between index 2 and the last quantity column are
    // right-aligned against the quantity columns and the leading slots are
    // backfilled with empty strings.

    internal fun alignInsertedColumns(
        columnCount: Int,
        roles: List<ColumnRole>,
        rawValues: List<String>
    ): List<String> {
        // Pads or cuts rawValues to columnCount, so later index lookups by column stay in range.
        val values = List(columnCount) { index -> rawValues.getOrNull(index).orEmpty() }
        if (!needsRightAlign(roles, values)) {
            return values
        }
        val factIndex = roles.indexOf(ColumnRole.FACT)
        val planIndex = roles.indexOf(ColumnRole.PLAN)
        val qtyEnd = maxOf(planIndex, factIndex)
        // Slots start at index 2, so a quantity column before that leaves nothing to shift.
        if (qtyEnd < 2) {
            return values
        }
        val items = values.subList(2, qtyEnd + 1).toMutableList()
        // Trailing empty strings are dropped so the remaining values can slide right.
        while (items.isNotEmpty() && items.last().isEmpty()) {
            items.removeAt(items.lastIndex)
        }
        // Slots 2..qtyEnd hold qtyEnd-1 values. For example, with plan at 4 and fact at 5, items
        // ["a","b","",""] shrink to ["a","b"], so needed is 2. The result is ["","","a","b"],
        // which puts "a" in plan and "b" in fact.
        val needed = (qtyEnd - 1) - items.size
        if (needed <= 0) {
            return values
        }
        val padded = List(needed) { "" } + items
        // The list length stays columnCount: 2 + needed + items.size equals qtyEnd + 1.
        return values.take(2) + padded + values.drop(qtyEnd + 1)
    }

    private fun needsRightAlign(roles: List<ColumnRole>, values: List<String>): Boolean {
        val factIndex = roles.indexOf(ColumnRole.FACT)
        val planIndex = roles.indexOf(ColumnRole.PLAN)
        if (factIndex < 0 || planIndex < 0) {
            return false
        }
        if (roles.none { role -> role == ColumnRole.CELL }) {
            return false
        }
        if (values.getOrNull(factIndex).orEmpty().isNotBlank()) {
            return false // fact present and aligned — the values are not off-phase
        }
        if (!quantityValue.matches(values.getOrNull(planIndex).orEmpty())) {
            return false
        }
        // Only the first non-blank cell value decides.
        val cell = roles.indices
            .filter { index -> roles[index] == ColumnRole.CELL }
            .map { index -> values.getOrNull(index).orEmpty() }
            .firstOrNull(String::isNotBlank)
            .orEmpty()
        return cell.isNotBlank() && !looksLikeStorageAddress(cell)
    }

    /**
     * Returns false for blank text or text matching labelledExtra or quantityValue, and true for
     * any Cyrillic character. Otherwise the value needs both a '-', '/' or '.' and a digit, so
     * "A-12" is true and "A12" is false.
     */
    internal fun looksLikeStorageAddress(value: String): Boolean {
        // Inline markup is stripped before the value is checked.
        val plain = RichTextMarkup.parse(value).plain
        if (plain.isBlank() || labelledExtra.matches(plain) || quantityValue.matches(plain)) {
            return false
        }
        if (plain.any { it in '\u0400'..'\u04FF' }) {
            return true // Cyrillic storage label
        }
        val hasSeparator = plain.any { it == '-' || it == '/' || it == '.' }
        return hasSeparator && plain.any { it.isDigit() }
    }
}
