/*
 * Holds a built form: its root canvas layout plus string-keyed maps to views, grid states, grid
 * views and choice-list states.
 */
package ru.ixromex.client.ui

import android.view.View
import ru.ixromex.client.protocol.ChoiceListState
import ru.ixromex.client.protocol.DataGridState

/**
 * Choice lists default to an empty map, so callers without them can omit that argument.
 */
internal data class DynamicForm(
    val root: FormCanvasLayout,
    val controls: Map<String, View>,
    val grids: Map<String, DataGridState>,
    val gridViews: Map<String, DataGridTableView>,
    val choiceLists: Map<String, ChoiceListState> = emptyMap(),
)
