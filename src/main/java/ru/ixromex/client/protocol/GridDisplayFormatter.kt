/*
 * Builds a row's display text by filling placeholders in a template. format finds the plan and
 * fact cells by column role and chooses a template, then passes them to expand for the
 * substitutions.
 */
package ru.ixromex.client.protocol

object GridDisplayFormatter {
    fun format(
        columns: List<GridColumnDescriptor>,
        rawValues: List<String>,
        format: String? = null,
    ): String {
        // A missing role gives -1, which becomes null, so plan falls back to an empty string.
        val planIndex = columns.indexOfFirst { it.role == ColumnRole.PLAN }.takeIf { it >= 0 }
        val plan = planIndex?.takeIf { it in rawValues.indices }?.let { rawValues[it] }.orEmpty()
        val factIndex = columns.indexOfFirst { it.role == ColumnRole.FACT }.takeIf { it >= 0 }
        val fact = factIndex?.takeIf { it in rawValues.indices }?.let { rawValues[it] }.orEmpty()
        // An explicit format wins, then the first column with a displayFormat, then the built-in
        // text.
        val template = format ?: columns.firstNotNullOfOrNull { it.displayFormat }
        ?: "Собрано {fact} из {plan} шт."

        return expand(template, rawValues, fact, plan)
    }

    fun expand(
        template: String,
        rawValues: List<String>,
        fact: String = "",
        plan: String = "",
        ownerColumn: Int? = null,
    ): String {
        var result = template
            .replace("{fact}", fact)
            .replace("{факт}", fact)
            .replace("{plan}", plan)
            .replace("{план}", plan)

        // {column:N} placeholders are 1-based.
        Regex("\\{column:(\\d+)\\}", RegexOption.IGNORE_CASE).findAll(template).forEach { match ->
            val index = match.groupValues[1].toIntOrNull()?.minus(1)
            // For example, {column:2} reads rawValues[1], while {column:0} maps to -1 and yields
            // an empty string.
            val value = index?.takeIf { it in rawValues.indices }?.let { rawValues[it] }.orEmpty()
            result = result.replace(match.value, value)
        }

        val value = if (ownerColumn != null) {
            // ownerColumn is 0-based, unlike the 1-based {column:N}.
            ownerColumn.takeIf { it in rawValues.indices }?.let { rawValues[it] }.orEmpty()
        } else {
            fact
        }
        return result.replace("{value}", value)
    }
}
