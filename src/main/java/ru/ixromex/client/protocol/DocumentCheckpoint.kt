/*
 * Encodes header lines and grid rows as single-line entries with newlines turned into '$', and
 * decodeLine turns '$' back into newlines.
 */
package ru.ixromex.client.protocol

internal object DocumentCheckpoint {
    // Line breaks are stored as '$' so each entry stays on one line
    fun encodeHeader(lines: List<String>): List<String> =
        lines.map { it.trimEnd(';').replace("\n", "$") }

    /**
     * Each grid yields a CLEAR line, then one ADD line per row.
     */
    fun encodeTable(grids: Map<String, DataGridState>): List<String> =
        grids.flatMap { (name, grid) ->
            listOf("$name;CLEAR;null;null;null;") +
                grid.rows.mapIndexed { row, values ->
                    val encodedValues = values.joinToString(";") { it.replace("\n", "$") }
                    "$name;ADD;null;null;null;$row;$encodedValues;"
                }
        }

    fun decodeLine(line: String): String = line.replace("$", "\n")
}
