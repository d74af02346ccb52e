/*
 * Models the grid operations the server can send and parses them from a control command. from()
 * upper-cases the trimmed command value and picks a variant from it. It reads the fourth argument
 * as the row index and treats every argument after it as row values, with each literal backslash-n
 * turned into a real newline. It returns null for an unknown verb, and for a verb that needs an
 * index or column numbers when those arguments do not parse.
 */
package ru.ixromex.client.protocol

sealed interface GridCommand {
    data object Clear : GridCommand
    data class Add(val values: List<String>) : GridCommand
    data class Insert(val index: Int, val values: List<String>) : GridCommand
    data class Update(val index: Int, val values: List<String>) : GridCommand
    data class Delete(val index: Int) : GridCommand
    data class Select(val index: Int) : GridCommand
    data class SelectByValue(val column: Int, val value: String) : GridCommand
    data class SetFilter(val value: String) : GridCommand
    data object RemoveFilter : GridCommand
    data object SetClickable : GridCommand

    data class SetColorToEqualValue(
        val firstColumn: Int,
        val secondColumn: Int,
        val color: String,
    ) : GridCommand

    companion object {
        fun from(command: ServerCommand.Control): GridCommand? {
            val arguments = command.arguments
            // The row index is the fourth argument; the row values follow it.
            val index = arguments.getOrNull(3)?.trim()?.toIntOrNull()
            val values = arguments.drop(4).map { it.replace("\\n", "\n") }

            // SELECTITEMBYVALUE reuses the parsed index as its column. SETFILTER takes the fifth
            // argument, or the fourth when there is no fifth.
            return when (command.value.trim().uppercase()) {
                "CLEAR" -> Clear
                "ADD" -> Add(values)
                "INSERT" -> index?.let { Insert(it, values) }
                "UPDATE" -> index?.let { Update(it, values) }
                "DELETE" -> index?.let { Delete(it) }
                "SELECT", "SELECTITEM" -> index?.let { Select(it) }
                "SELECTITEMBYVALUE" -> index?.let { SelectByValue(it, arguments.getOrElse(4) { "" }) }
                "SETFILTER", "FILTER" -> SetFilter(values.firstOrNull() ?: arguments.getOrElse(3) { "" })
                "REMOVEFILTER", "CLEARFILTER" -> RemoveFilter
                "SETTABLECLICKABLE" -> SetClickable
                "SETCOLORTOEQUALVALUE" -> {
                    // These column numbers are not trimmed, so " 2" fails to parse and the whole
                    // command becomes null.
                    val firstColumn = arguments.getOrNull(3)?.toIntOrNull()
                    val secondColumn = arguments.getOrNull(4)?.toIntOrNull()
                    if (firstColumn == null || secondColumn == null) {
                        null
                    } else {
                        // A missing sixth argument leaves the colour as an empty string.
                        SetColorToEqualValue(firstColumn, secondColumn, arguments.getOrElse(5) { "" })
                    }
                }

                else -> null
            }
        }
    }
}
