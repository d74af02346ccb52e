/*
 * Holds a list of string choices and an optional selected position, filled one value at a time and
 * written out as "name;selected;". An empty value resets both, and "NULL" in any case is ignored.
 */
package ru.ixromex.client.protocol

internal class ChoiceListState {
    val items = mutableListOf<String>()
    var selectedIndex: Int? = null
        private set

    fun applyValue(value: String, autoSelectFirst: Boolean = false) {
        when {
            value.equals("NULL", ignoreCase = true) -> return
            value.isEmpty() -> {
                items.clear()
                selectedIndex = null
            }
            else -> {
                items.add(value)
                // Only sets index 0 when nothing is selected yet, so later additions keep the
                // current selection.
                if (autoSelectFirst && selectedIndex == null) {
                    selectedIndex = 0
                }
            }
        }
    }

    fun select(index: Int) {
        // An index outside the list clears the selection.
        selectedIndex = index.takeIf { it in items.indices }
    }

    fun selectedValue(): String = selectedIndex?.let { index -> items.getOrNull(index) }.orEmpty()

    fun serialize(name: String): String = "$name;${selectedValue()};"
}
