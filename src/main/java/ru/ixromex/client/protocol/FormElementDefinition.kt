/*
 * Holds one form element read from a semicolon-separated line: positional fields 0–14, an optional
 * key code at field 15, then name=value extension pairs. Only parse builds instances from text.
 * The gridColumns and verticalAlign properties are computed again on every access, from text and
 * extensions.
 */
package ru.ixromex.client.protocol

/** Описание элемента формы. */
data class FormElementDefinition(
    val kind: FormElementKind,
    val name: String,
    val height: Int,
    val width: Int,
    val top: Int,
    val left: Int,
    val text: String,
    val enabled: Boolean,
    val visible: Boolean,
    val font: String,
    val textColor: String,
    val isNumber: Boolean,
    val skipOnInput: Boolean,
    val backgroundColor: String,
    val joinColumnsCount: Int,
    val keyCode: String? = null,
    val extensions: Map<String, String> = emptyMap(),
) {

    /**
     * Only DATA_GRID elements read columns from text; every other kind gets an empty list.
     */
    val gridColumns: List<GridColumnDescriptor>
        get() = if (kind == FormElementKind.DATA_GRID) {
            GridColumnDescriptor.parseList(text)
        } else {
            emptyList()
        }

    /**
     * Keys are tried in this order, and the first present key wins even if its value is not
     * recognised. An unrecognised or missing value then falls back to CENTER for labels and TOP
     * for everything else.
     */
    val verticalAlign: VerticalContentAlign
        get() = when ((extensions["verticalalign"] ?: extensions["valign"] ?: extensions["verticalalignment"] ?: "").trim().lowercase()) {
            "0", "top", "верх" -> VerticalContentAlign.TOP
            "1", "center", "middle", "центр" -> VerticalContentAlign.CENTER
            "2", "bottom", "низ" -> VerticalContentAlign.BOTTOM
            else -> if (kind == FormElementKind.LABEL) VerticalContentAlign.CENTER else VerticalContentAlign.TOP
        }

    companion object {
        fun parse(line: String): FormElementDefinition? {
            val parts = line.split(';')
            // A line with fewer than 15 fields gives null. Numeric fields that fail to parse fall
            // back to 30, 100, 0, 0 and 0.
            if (parts.size < 15) return null
            // Field 15 counts as a key code only when it has no '='. For example,
            // "…;F5;valign=top" gives keyCode F5 and extensions {valign=top}, while "…;valign=top"
            // starts the extensions at field 15.
            val hasKeyCode = parts.getOrNull(15)?.contains('=') == false
            val extensionStart = if (hasKeyCode) 16 else 15
            return FormElementDefinition(
                kind = FormElementKind.parse(parts[0]),
                name = parts[1].trim(),
                height = parts[2].trim().toIntOrNull() ?: 30,
                width = parts[3].trim().toIntOrNull() ?: 100,
                top = parts[4].trim().toIntOrNull() ?: 0,
                left = parts[5].trim().toIntOrNull() ?: 0,
                text = parts[6],
                enabled = FormFlags.fromForm(parts[7]),
                visible = FormFlags.fromForm(parts[8]),
                font = parts[9],
                textColor = parts[10],
                isNumber = FormFlags.fromForm(parts[11]),
                skipOnInput = FormFlags.fromForm(parts[12]),
                backgroundColor = parts[13],
                joinColumnsCount = parts[14].trim().toIntOrNull() ?: 0,
                keyCode = parts.getOrNull(15)?.takeIf { it.isNotBlank() && !it.contains('=') },
                extensions = parts.drop(extensionStart).mapNotNull { part ->
                    val splitAt = part.indexOf('=')
                    // Parts with no '=' or a leading '=' are dropped. Keys are trimmed and
                    // lowercased, values are kept untouched, and toMap keeps the last of any
                    // duplicate keys.
                    if (splitAt <= 0) null else part.substring(0, splitAt).trim().lowercase() to part.substring(splitAt + 1)
                }.toMap(),
            )
        }
    }
}
