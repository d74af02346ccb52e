/*
 * Builds a DataGridTableView over a DataGridState and applies grid commands to the state. After
 * each refresh and layout it reads the rows back as text and background colours.
 */
package ru.ixromex.client.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixromex.client.protocol.DataGridState
import ru.ixromex.client.protocol.GridColumnDescriptor
import ru.ixromex.client.protocol.GridCommand

@RunWith(RobolectricTestRunner::class)
class DataGridTableViewTest {
    /**
     * Three column descriptors separated by colons, each made of comma-separated fields.
     */
    private val columns = GridColumnDescriptor.parseList("20,9,0/0/0,False,Left,0:10,9,0/0/0,False,Left,0:10,9,0/0/0,False,Left,0")

    private fun laidOut(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 480, 800)
    }

    /**
     * Each child is a row LinearLayout of TextView cells, joined here with |.
     */
    private fun rowTexts(view: DataGridTableView): List<String> = (0 until view.childCount).map { index ->
        val row = view.getChildAt(index) as LinearLayout
        (0 until row.childCount).joinToString("|") { (row.getChildAt(it) as TextView).text.toString() }
    }

    private fun background(view: View): Int = (view.background as ColorDrawable).color

    @Test
    fun showsFilteredRowsSelectionEqualColoursAndReportsTaps() {
        val state = DataGridState(3)
        var tapped = -1
        val view = DataGridTableView(RuntimeEnvironment.getApplication(), columns, state) { tapped = it }
        state.apply(GridCommand.Add(listOf("Молоко", "2", "2")))
        state.apply(GridCommand.Add(listOf("Хлеб", "1", "3")))
        state.apply(GridCommand.Add(listOf("Сыр", "5", "4")))
        // Columns 1 and 2 of the first row both hold 2, so only that row gets the 0/200/0 colour.
        // The second row, 1 against 3, stays white, and the selected third row takes the selection
        // colour.
        state.apply(GridCommand.SetColorToEqualValue(1, 2, "0/200/0"))
        state.apply(GridCommand.Select(2))
        // The view shows state changes only after refresh.
        view.refresh()
        laidOut(view)

        assertEquals(listOf("Молоко|2|2", "Хлеб|1|3", "Сыр|5|4"), rowTexts(view))
        assertEquals(Color.rgb(0, 200, 0), background(view.getChildAt(0)))
        assertEquals(PikPalette.white, background(view.getChildAt(1)))
        assertEquals(PikPalette.rowSelected, background(view.getChildAt(2)))

        // The filter matches Хлеб even though the case differs.
        state.apply(GridCommand.SetFilter("хлеб"))
        view.refresh()
        laidOut(view)
        assertEquals(listOf("Хлеб|1|3"), rowTexts(view))
        view.getChildAt(0).performClick()
        // The tap reports 1, the row's index in the state, not its position 0 in the filtered
        // view.
        assertEquals(1, tapped)
    }

    @Test
    fun aShortColumnItemWithoutAlignmentSitsAtLocationZero() {
        assertEquals(0, GridColumnDescriptor.parse("30,9").location)
    }
}
