package ru.ixromex.client

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.LinearLayout
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.ixromex.client.data.SharedPreferencesConnectionProfileStore
import ru.ixromex.client.data.SharedPreferencesTerminalSettingsStore
import ru.ixromex.client.data.TerminalProfile

/**
 * Launches the app under Robolectric for stubs/start: the launcher activity at a phone's size,
 * with the connection profile and printer pointed at the stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        System.getProperty("start.url").orEmpty().takeIf { it.isNotBlank() }?.let { url ->
            SharedPreferencesConnectionProfileStore(context).save(TerminalProfile(name = "Стенд", baseUrl = url), select = true)
        }
        System.getProperty("start.printer").orEmpty().takeIf { it.isNotBlank() }?.let { address ->
            SharedPreferencesTerminalSettingsStore(context).apply {
                printerHost = address.substringBefore(':')
                printerPort = address.substringAfter(':').toInt()
            }
        }
        val app = AppDriver()
        show(app, "login")
        app.dismissDialogs()
        val employee = System.getProperty("start.employee").orEmpty()
        if (employee.isBlank()) return
        app.activity.openOperations(employee)
        app.waitFor("operations") { app.activity.screen != MainActivity.Screen.LOGIN || app.dialog() != null }
        show(app, "operations")
        // The first operation of the list.
        app.views().firstOrNull { it is LinearLayout && it.hasOnClickListeners() }?.performClick()
        app.waitFor("form") { app.activity.screen == MainActivity.Screen.FORM || app.dialog() != null }
        show(app, "form")
    }

    private fun show(app: AppDriver, name: String) {
        app.idle()
        val root = app.activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name (${file.path})")
        app.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
        app.dialogMessage()?.let { println("  [dialog] $it") }
    }
}
