/*
 * Shows one DataGrid in a RecyclerView whose positions map, through visibleRows, to indices in
 * state.rows. refresh() reloads that map from the state, rebinds everything and scrolls to the
 * selected row. Each bind rebuilds the row view from scratch, picks its background and lays it out
 * as a compact card, a journal card or weighted cells, depending on which presentation the columns
 * allow.
 */
package ru.ixromex.client.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.ixromex.client.protocol.CompactColumnRoles
import ru.ixromex.client.protocol.CompactGridRow
import ru.ixromex.client.protocol.CompactGridRowFactory
import ru.ixromex.client.protocol.DataGridState
import ru.ixromex.client.protocol.GridColumnDescriptor
import ru.ixromex.client.protocol.JournalColumnRoles
import ru.ixromex.client.protocol.JournalGridRowFactory

/**
 * The view of one DataGrid: its visible rows as compact cards, journal rows or plain cells. A tap
 * reports the row's index in state.rows.
 */
internal class DataGridTableView(
    context: Context,
    private val columns: List<GridColumnDescriptor>,
    private val state: DataGridState,
    private val onSelect: (Int) -> Unit,
) : RecyclerView(context) {
    private val compact = CompactColumnRoles.canPresent(columns)
    private val journal = JournalColumnRoles.canPresent(columns)
    /**
     * Empty until the first refresh(), so the grid shows no rows before it. With [0, 3, 5],
     * position 1 binds row 3 and a tap on it reports 3.
     */
    private var visibleRows: List<Int> = emptyList()

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = RowAdapter()
        setBackgroundColor(PikPalette.white)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun refresh() {
        visibleRows = state.visibleRowIndices()
        adapter?.notifyDataSetChanged()
        // A selected row hidden by the filter has no position and causes no scroll.
        state.selectedRow?.let { row -> visibleRows.indexOf(row).takeIf { it >= 0 }?.let(::scrollToPosition) }
    }

    private inner class RowAdapter : Adapter<ViewHolder>() {
        override fun getItemCount(): Int = visibleRows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            object : ViewHolder(LinearLayout(context).apply {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                setPadding(dp(6), dp(4), dp(6), dp(4))
            }) {}

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            bind(holder.itemView as LinearLayout, visibleRows[position])
        }
    }

    private fun bind(rowView: LinearLayout, row: Int) {
        val values = state.rows[row]
        // Holders are reused, so the old children must go before the new ones are added.
        rowView.removeAllViews()
        val rule = state.equalValueColorRule
        rowView.setBackgroundColor(
            when {
                row == state.selectedRow -> PikPalette.rowSelected
                // Selection wins over the rule. Values are compared as strings; if both columns
                // are out of range, null equals null and the rule colour applies.
                rule != null && values.getOrNull(rule.firstColumn) == values.getOrNull(rule.secondColumn) ->
                    FormRichText.parseRgb(rule.color)
                else -> PikPalette.white
            },
        )
        when {
            // Compact is checked first, so columns that fit both layouts show as compact cards.
            compact -> card(rowView, CompactGridRowFactory.create(columns, values))
            journal -> card(rowView, JournalGridRowFactory.create(columns, values))
            else -> cells(rowView, values)
        }
        rowView.setOnClickListener { onSelect(row) }
    }

    private fun card(rowView: LinearLayout, row: CompactGridRow) {
        rowView.orientation = LinearLayout.VERTICAL
        rowView.addView(text(row.title, 16f, "", bold = true))
        row.detailLines.forEach { line -> rowView.addView(text(line.text, line.fontSize.toFloat(), line.fontColor, line.bold)) }
        // Without a quantity, fact 5 and plan 10 give "5 / 10", a blank fact gives "10", and both
        // blank add no line.
        val quantity = row.quantity ?: listOf(row.fact, row.plan).filter(String::isNotBlank).joinToString(" / ")
        if (quantity.isNotBlank()) rowView.addView(text(quantity, 14f, "", bold = true))
    }

    private fun cells(rowView: LinearLayout, values: List<String>) {
        rowView.orientation = LinearLayout.HORIZONTAL
        columns.forEachIndexed { index, column ->
            if (!column.visible || column.weight <= 0) return@forEachIndexed
            val cell = text(values.getOrNull(index).orEmpty(), column.fontSize.toFloat(), column.fontColor, column.bold, column.italic)
            // Zero width plus weight splits the row by weight: weights 1 and 3 take a quarter and
            // three quarters.
            rowView.addView(cell, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, column.weight.toFloat()))
        }
    }

    private fun text(value: String, sizeSp: Float, color: String, bold: Boolean, italic: Boolean = false): TextView =
        TextView(context).apply {
            text = FormRichText.of(value, sizeSp)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            setTextColor(if (color.isBlank()) PikPalette.ink else FormRichText.parseRgb(color))
            // Bold and italic combine by bit or into BOLD_ITALIC.
            val style = (if (bold) Typeface.BOLD else 0) or (if (italic) Typeface.ITALIC else 0)
            setTypeface(Typeface.DEFAULT, style)
        }

    /**
     * Truncates: 6 dp at density 1.5 gives 9 px, 5 dp gives 7.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
