/*
 * Renders four form lines with DynamicFormRenderer and lays the root out at 640 by 1000. It checks
 * each child's scaled bounds, then measures again without a height limit.
 */
package ru.ixromex.client.ui

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.ixromex.client.protocol.FormElementDefinition

@RunWith(RobolectricTestRunner::class)
class FormCanvasLayoutTest {
    /**
     * Judging by the expected bounds, the fields after the name give height, width, top and left.
     * For example, the label's 20;300;10;10 becomes a 600 by 40 box at 20,20.
     */
    private val lines = listOf(
        "Form;F;420;320;0;0;Приёмка;true;true;8;;false;false;;0",
        "Label;Title;20;300;10;10;Товар;true;true;8;;false;false;;0",
        "DataGrid;Items;200;300;40;10;20,9,0/0/0,False,Left,0;true;true;8;;false;false;;0",
        "Button;Ok;30;100;380;10;OK;true;true;8;;false;false;;0",
    )

    private fun bounds(view: View) = listOf(view.left, view.top, view.width, view.height)

    @Test
    fun childrenAreScaledToTheViewportAndTheGridFillsTheHeight() {
        val form = DynamicFormRenderer(RuntimeEnvironment.getApplication(), {}, { _, _ -> })
            .render(lines.mapNotNull(FormElementDefinition::parse))
        val root = form.root
        root.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 640, 1000)

        // Scale 640 / 320 = 2; the grid grows by the 180 px the content lacks and the button moves down.
        assertEquals(listOf(20, 20, 600, 40), bounds(form.controls.getValue("Title")))
        assertEquals(listOf(20, 80, 600, 580), bounds(form.controls.getValue("Items")))
        // The button's design bottom is 380 + 30 = 410, or 820 when scaled. 1000 − 820 gives the
        // 180 px the grid absorbs, which moves the button's top from 760 to 940.
        assertEquals(listOf(20, 940, 200, 60), bounds(form.controls.getValue("Ok")))
        val label = form.controls.getValue("Title") as TextView
        assertTrue(label.textSize > 8f * 2)

        // Without a height limit the canvas keeps its scaled design height.
        root.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // 820 equals the button's scaled bottom, 410 × 2, rather than the form's 420 × 2.
        assertEquals(820, root.measuredHeight)
    }
}
