/*
 * Gives each grid column a ColumnRole. Declared roles are kept when nomenclature, plan and fact
 * are all declared. Otherwise roles are inferred from font colour (an "r/g/b" string), boldness,
 * size, italics, weight and location. Fact is chosen first, then plan, nomenclature and row key,
 * each skipping columns already taken. Remaining columns become CELL, AUXILIARY or NONE, and
 * canPresent checks whether the final result contains the three key roles.
 */
package ru.ixromex.client.protocol

internal object CompactColumnRoles {
    fun of(columns: List<GridColumnDescriptor>): List<ColumnRole> {
        val hasNomenclature = columns.any { it.role == ColumnRole.NOMENCLATURE }
        val hasPlan = columns.any { it.role == ColumnRole.PLAN }
        val hasFact = columns.any { it.role == ColumnRole.FACT }
        // If any of the three is missing, every declared role is ignored and the whole set is
        // inferred.
        if (hasNomenclature && hasPlan && hasFact) {
            return columns.map { it.role }
        }

        // Fact is the last red column not at location 1; failing that, the last quantity-looking
        // column.
        val fact = columns.indices.lastOrNull { index ->
            isRed(columns[index].fontColor) && columns[index].location != 1
        } ?: trailingQuantityIndex(columns, emptySet())

        // Plan is the last blue or dark-red column off location 1 other than fact, else the last
        // plain column before fact, else the last quantity-looking column other than fact.
        val plan = columns.indices.lastOrNull { index ->
            isPlanColor(columns[index].fontColor) &&
                columns[index].location != 1 &&
                (fact == null || index != fact)
        } ?: (if (fact != null) {
            // Otherwise take the last plain column before the fact column.
            columns.indices.lastOrNull { index ->
                index < fact &&
                    columns[index].location != 1 &&
                    !isPurple(columns[index].fontColor) &&
                    !columns[index].italic &&
                    !isCellAppearance(columns[index]) &&
                    !isBrown(columns[index].fontColor)
            }
        } else {
            null
        }) ?: trailingQuantityIndex(columns, setOfNotNull(fact))

        // Nomenclature tries, in order: the first purple column, the first plain column at
        // location 1, then the first non-italic column off location 1 that does not look like a
        // line number; plan and fact are always skipped.
        val nomenclature = columns.indices.firstOrNull { index ->
            isPurple(columns[index].fontColor) &&
                (plan == null || index != plan) &&
                (fact == null || index != fact)
        } ?: columns.indices.firstOrNull { index ->
            (plan == null || index != plan) &&
                (fact == null || index != fact) &&
                columns[index].location == 1 &&
                !columns[index].italic &&
                !isCellAppearance(columns[index]) &&
                !isBrown(columns[index].fontColor)
        } ?: columns.indices.firstOrNull { index ->
            (plan == null || index != plan) &&
                (fact == null || index != fact) &&
                !columns[index].italic &&
                columns[index].location != 1 &&
                !looksLikeLineNumberColumn(columns[index])
        }

        val rowKey = columns.indices.firstOrNull { index ->
            looksLikeLineNumberColumn(columns[index]) &&
                (nomenclature == null || index != nomenclature) &&
                (plan == null || index != plan) &&
                (fact == null || index != fact)
        }

        // The chosen indices are distinct, so at most one named branch matches; a null role never
        // equals an index, and that column falls through to the appearance checks.
        return columns.indices.map { index ->
            when (index) {
                rowKey -> ColumnRole.ROW_KEY
                nomenclature -> ColumnRole.NOMENCLATURE
                plan -> ColumnRole.PLAN
                fact -> ColumnRole.FACT
                else -> when {
                    isCellAppearance(columns[index]) -> ColumnRole.CELL
                    isAuxiliaryColumn(columns[index]) -> ColumnRole.AUXILIARY
                    else -> ColumnRole.NONE
                }
            }
        }
    }

    fun canPresent(columns: List<GridColumnDescriptor>): Boolean {
        val roles = of(columns)
        return ColumnRole.NOMENCLATURE in roles &&
            ColumnRole.PLAN in roles &&
            ColumnRole.FACT in roles
    }

    private fun rgb(color: String): Triple<Int, Int, Int>? {
        // A colour needs exactly three integer parts, e.g. "200/30/30"; any non-numeric part makes
        // rgb return null at once.
        val parts = color.split('/').map { it.trim().toIntOrNull() ?: return null }
        return if (parts.size == 3) Triple(parts[0], parts[1], parts[2]) else null
    }

    /**
     * Needs b of at least 180 and more than 40 above both r and g, e.g. "30/30/220".
     */
    private fun isBlue(color: String): Boolean = rgb(color)?.let { (r, g, b) ->
        b >= 180 && b > r + 40 && b > g + 40
    } ?: false

    private fun isRed(color: String): Boolean = rgb(color)?.let { (r, g, b) ->
        r >= 180 && r > g + 40 && r > b + 40
    } ?: false

    /**
     * Example "150/10/10": r is in 100..179, g and b are at most 25, and 150 > 10 + 60, so it
     * counts as a plan colour.
     */
    private fun isDarkRed(color: String): Boolean = rgb(color)?.let { (r, g, b) ->
        r in 100..179 && g <= 25 && b <= 25 && r > g + 60
    } ?: false

    private fun isPlanColor(color: String): Boolean = isBlue(color) || isDarkRed(color)

    /**
     * Example "128/0/128" passes; "200/30/30" fails because b is below 80.
     */
    private fun isPurple(color: String): Boolean = rgb(color)?.let { (r, g, b) ->
        r >= 80 && b >= 80 && g <= 80
    } ?: false

    /**
     * A cell is near-black text (every channel at most 40) that is bold or at least size 11; any
     * recognized colour rules it out first.
     */
    private fun isCellAppearance(column: GridColumnDescriptor): Boolean {
        if (isPlanColor(column.fontColor) || isRed(column.fontColor) ||
            isPurple(column.fontColor) || isBrown(column.fontColor)
        ) {
            return false
        }
        if (!column.bold && column.fontSize < 11) return false
        val (r, g, b) = rgb(column.fontColor) ?: return false
        return r <= 40 && g <= 40 && b <= 40
    }

    /**
     * Italic alone is enough; otherwise the column needs location 0, no bold, a size below 11 and
     * no recognized colour.
     */
    private fun looksLikeLineNumberColumn(column: GridColumnDescriptor): Boolean {
        if (column.italic) return true
        if (column.location != 0) return false
        if (column.bold || column.fontSize >= 11) return false
        if (isPurple(column.fontColor) || isBrown(column.fontColor)) return false
        if (isPlanColor(column.fontColor) || isRed(column.fontColor)) return false
        return true
    }

    /**
     * Example "150/60/20" is brown: r in 120..180, g in 30..90, b at most 50.
     */
    private fun isBrown(color: String): Boolean = rgb(color)?.let { (r, g, b) ->
        r >= 120 && r <= 180 && g >= 30 && g < 91 && b <= 50
    } ?: false

    /**
     * Needs positive weight, a size above 1 and no italics, plus a brown font or location 1.
     */
    private fun isAuxiliaryColumn(column: GridColumnDescriptor): Boolean {
        if (column.italic) return false
        if (column.weight == 0 || column.fontSize <= 1) return false
        return isBrown(column.fontColor) || column.location == 1
    }

    /**
     * Takes the last visible column with positive weight and a size above 1, not at location 1,
     * not italic, and not purple, brown, cell-like or line-number-like, skipping excluded indices.
     */
    private fun trailingQuantityIndex(
        columns: List<GridColumnDescriptor>,
        exclude: Set<Int>,
    ): Int? = columns.indices.lastOrNull { index ->
        !exclude.contains(index) &&
            columns[index].visible &&
            columns[index].weight > 0 &&
            columns[index].fontSize > 1 &&
            columns[index].location != 1 &&
            !columns[index].italic &&
            !isPurple(columns[index].fontColor) &&
            !isBrown(columns[index].fontColor) &&
            !isCellAppearance(columns[index]) &&
            !looksLikeLineNumberColumn(columns[index])
    }
}
