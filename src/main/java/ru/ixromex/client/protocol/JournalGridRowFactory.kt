/*
 * Builds a compact row from a journal grid's raw values: the title joins the number and date
 * columns, and the remaining visible, non-blank values become the extras and detail lines.
 */
package ru.ixromex.client.protocol

object JournalGridRowFactory {
    fun create(columns: List<GridColumnDescriptor>, rawValues: List<String>): CompactGridRow {
        // Without a detected number column, column 0 is used as the number.
        val numberIdx = JournalColumnRoles.numberIndex(columns) ?: 0
        val dateIdx = JournalColumnRoles.dateIndex(columns)
        val number = rawValues.getOrNull(numberIdx).orEmpty()
        val date = dateIdx?.let { rawValues.getOrNull(it).orEmpty() }.orEmpty()
        val title = when {
            // E.g. number "15" and date "d" give "15 от d"; if one of them is blank, the other
            // alone becomes the title.
            number.isNotBlank() && date.isNotBlank() -> "$number от $date"
            number.isNotBlank() -> number
            else -> date
        }
        val skip = setOfNotNull(numberIdx, dateIdx)
        val extraIndexes = columns.indices.filter { it !in skip && columns[it].visible && rawValues.getOrNull(it).orEmpty().isNotBlank() }
        val extra = extraIndexes.map { rawValues[it] }
        val detailLines = extraIndexes.map { i -> CompactDetailLine(rawValues[i], columns[i].fontSize.coerceAtLeast(8), columns[i].fontColor, columns[i].bold) }
        return CompactGridRow(title, extra.joinToString(" / "), null, "", "", extras = extra, detailLines = detailLines)
    }
}
