/*
 * Drives the warehouse forms through MainActivity against a WarehouseStub HTTP server on a free
 * port. It covers the operation list, form loading, scans from broadcast and keyboard, grid taps,
 * key bindings, questions and saving a document. The init block writes the selected profile and a
 * confirmed MEFERI scanner type before creating the AppDriver, so the activity starts already
 * bound to the server. Most tests open the receipt form and then read results from its Status
 * control and Items grid.
 */
package ru.ixromex.client

import android.app.AlertDialog
import android.content.Intent
import android.view.KeyEvent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.nio.file.Files
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.ixromex.client.data.DeviceLicense
import ru.ixromex.client.data.SharedPreferencesConnectionProfileStore
import ru.ixromex.client.data.SharedPreferencesTerminalSettingsStore
import ru.ixromex.client.data.TerminalProfile
import ru.ixromex.client.scanner.ScannerDeviceType
import ru.ixromex.client.ui.DataGridTableView

/** The warehouse jobs through the activity against the warehouse stand-in of stubs/servers. */
@RunWith(RobolectricTestRunner::class)
class WarehouseJobsTest {
    /**
     * Each test instance starts its own server with a new temporary directory and stops it after
     * the test.
     */
    private val server = WarehouseStub.start(0, Path.of("stubs/warehouse"), Files.createTempDirectory("warehouse"))
    private val app: AppDriver

    init {
        val context = RuntimeEnvironment.getApplication()
        SharedPreferencesConnectionProfileStore(context).save(TerminalProfile(name = "Склад", baseUrl = "http://127.0.0.1:${server.address.port}"), select = true)
        SharedPreferencesTerminalSettingsStore(context).apply {
            scannerDeviceType = ScannerDeviceType.MEFERI
            deviceTypeConfirmed = true
        }
        app = AppDriver()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Read on every use, so after a form is reopened it returns the new one. It throws while no
     * form session is open.
     */
    private val form get() = app.activity.session!!.form
    private fun status() = (form.controls.getValue("Status") as TextView).text.toString()
    private fun rows() = form.grids.getValue("Items").rows.map { it.toList() }

    private fun openReceipt() {
        app.activity.openOperations("77")
        app.waitFor("operations") { app.activity.screen == MainActivity.Screen.OPERATIONS }
        app.click("Приёмка товара")
        app.waitFor("form") { app.activity.screen == MainActivity.Screen.FORM }
    }

    private fun press(label: String, until: () -> Boolean) {
        app.click(label)
        app.waitFor(label, until)
    }

    @Test
    fun theGateRefusesWithTheFirstLaunchMessageWhenNothingIsCached() {
        (app.views().first { it is EditText } as EditText).setText("77")
        // The other tests enter through openOperations instead of this button. Here the first
        // launch message appears and the screen stays on login.
        app.click("Войти")
        app.waitFor("gate") { app.dialogMessage() == DeviceLicense.FIRST_LAUNCH_MESSAGE }
        assertEquals(MainActivity.Screen.LOGIN, app.activity.screen)
    }

    @Test
    fun operationsListTheServersOperationsAndAnUnknownEmployeeIsRefused() {
        // Employee 5 is refused with a message naming the number and the screen stays on login;
        // employee 77 then gets the list.
        app.activity.openOperations("5")
        app.waitFor("refusal") { app.dialogMessage() == "Сотрудник 5 не найден" }
        assertEquals(MainActivity.Screen.LOGIN, app.activity.screen)

        app.activity.openOperations("77")
        app.waitFor("operations") { app.activity.screen == MainActivity.Screen.OPERATIONS }
        assertTrue(app.texts().containsAll(listOf("IN", "Приёмка товара", "Приёмка и регистрация", "OK", "Инвентаризация", "Перемещение", "Сканирование КМ в CSV")))
    }

    @Test
    fun loadRendersTheFormAndAButtonSendsItsControls() {
        openReceipt()
        assertTrue(app.texts().containsAll(listOf("Отсканируйте товар", "Итог", "Завершить", "Срочно")))
        assertEquals(listOf("Склад А", "Склад Б"), form.choiceLists.getValue("Place").items)
        (form.controls.getValue("Qty") as EditText).setText("5")
        (form.controls.getValue("Urgent") as CheckBox).isChecked = true
        // Итог sends the controls with the button event, and the answer joins them. Qty 5, the
        // ticked Urgent box and the first Place item give the status below.
        press("Итог") { status() == "Итого: 5 шт., срочно, Склад А" }
    }

    @Test
    fun scansFromTheBroadcastAndTheKeyboardWedgeAreSentAndAClickableGridTapSendsItsEvent() {
        openReceipt()
        app.activity.sendBroadcast(Intent(ScannerDeviceType.MEFERI.broadcastAction).putExtra("data", "4600"))
        app.waitFor("broadcast scan") { rows().size == 1 }
        "4601".forEachIndexed { i, c -> app.activity.dispatchKeyEvent(KeyEvent(1000L, 1000L + i * 10, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (c - '0'), 0)) }
        // The four digit key-downs above come 10 ms apart, and this Enter closes them into one
        // wedge scan, 4601.
        app.activity.dispatchKeyEvent(KeyEvent(1000L, 1050L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0))
        app.waitFor("wedge scan") { rows().size == 2 }
        assertEquals(listOf(listOf("4600", "Товар 4600", "1"), listOf("4601", "Товар 4601", "1")), rows())
        assertEquals("4601", app.activity.session!!.lastBarcode)
        // A scanner 70 ms a key (under the 80 ms gap), and one that holds Shift for capitals.
        fun key(time: Long, code: Int, action: Int = KeyEvent.ACTION_DOWN, meta: Int = 0) =
            app.activity.dispatchKeyEvent(KeyEvent(time, time, action, code, 0, meta))
        "4602".forEachIndexed { i, c -> key(2000L + i * 70, KeyEvent.KEYCODE_0 + (c - '0')) }
        // The last digit is at 2210 ms, so this Enter comes 70 ms later, matching the key spacing.
        key(2280L, KeyEvent.KEYCODE_ENTER)
        app.waitFor("slow wedge scan") { rows().size == 3 }
        "4603".forEachIndexed { i, c -> key(3000L + i * 5, KeyEvent.KEYCODE_0 + (c - '0')) }
        // After the digits at 3000 to 3015 ms, Shift held around A gives a capital. The Shift key
        // itself adds no character, so the row reads 4603A.
        key(3020L, KeyEvent.KEYCODE_SHIFT_LEFT, meta = KeyEvent.META_SHIFT_ON)
        key(3025L, KeyEvent.KEYCODE_A, meta = KeyEvent.META_SHIFT_ON)
        key(3030L, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.ACTION_UP)
        key(3035L, KeyEvent.KEYCODE_ENTER)
        app.waitFor("shifted wedge scan") { rows().size == 4 }
        assertEquals(listOf("4602", "4603A"), rows().drop(2).map { it[0] })

        val grid = form.gridViews.getValue("Items") as DataGridTableView
        // The view's rows can trail the data, so the test waits for four children before tapping.
        app.waitFor("grid rows") { grid.childCount == 4 }
        grid.getChildAt(1).performClick()
        // Tapping the second row reports index 1 followed by its cells: Выбрано: 1 4601 Товар 4601
        // 1.
        app.waitFor("grid event") { status() == "Выбрано: 1 4601 Товар 4601 1" }
    }

    @Test
    fun aHardwareKeyFiresTheButtonBoundToIt() {
        openReceipt()
        // Focus sits in the Qty field, yet the Q key fires the bound button instead of typing. The
        // status matches the Строки answer on an empty table.
        form.controls.getValue("Qty").requestFocus()
        app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q))
        app.waitFor("Q key") { status() == "Строк: 0, с кодом 4600: 0" }
    }

    @Test
    fun aQuestionsAnswerIsSentBack() {
        openReceipt()
        press("Завершить") { app.dialogMessage() == "Завершить приёмку?" }
        app.answer(AlertDialog.BUTTON_POSITIVE)
        app.waitFor("answer") { app.dialogMessage() == "Приёмка завершена" }
    }

    @Test
    fun aScriptSeesTheTableRowsAndASavedDocumentLoadsBack() {
        openReceipt()
        press("Строки") { status() == "Строк: 0, с кодом 4600: 0" }
        app.activity.onBarcode("4600")
        app.waitFor("scan") { rows().size == 1 }
        app.activity.onBarcode("4700")
        app.waitFor("scan") { rows().size == 2 }
        // After scanning 4600 and 4700, the script sees two rows, one of them with code 4600.
        press("Строки") { status() == "Строк: 2, с кодом 4600: 1" }

        (form.controls.getValue("Qty") as EditText).setText("7")
        press("Сохранить") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "Документ сохранён" }
        app.activity.onBackPressed()
        app.click("Приёмка товара")
        // Reopening the operation must bring back the saved rows, so the wait requires both the
        // form screen and two rows.
        app.waitFor("form again") { app.activity.screen == MainActivity.Screen.FORM && rows().size == 2 }
        assertEquals("7", (form.controls.getValue("Qty") as EditText).text.toString())
        assertEquals(listOf("4600", "4700"), rows().map { it[0] })
    }
}
