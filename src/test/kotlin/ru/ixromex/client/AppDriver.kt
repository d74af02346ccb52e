/*
 * Drives a Robolectric MainActivity through its view tree: views() flattens the tree, click() and
 * the dialog helpers act on it, and every action ends with idle() so queued main-thread work runs
 * before the next check.
 */
package ru.ixromex.client

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Drives MainActivity as a person would, through the views it shows. */
class AppDriver {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Depth-first, each parent before its children, starting with root.
     */
    fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    fun texts(root: View = activity.window.decorView): List<String> = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    fun click(label: String, root: View = activity.window.decorView) {
        var view = views(root).firstOrNull { it is TextView && it.text.toString() == label } ?: error("no '$label' in ${texts(root)}")
        // Climbs from the label to the first clickable ancestor; with none, the top of the tree is
        // clicked.
        while (!view.isClickable && view.parent is View) view = view.parent as View
        view.performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for work on the app's background threads to come back to the main thread. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        // Polls for up to 15 seconds, running the main looper each time; the 20 ms sleep lets
        // background threads make progress.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun answer(button: Int) {
        // Throws when no dialog has been shown since the last reset.
        dialog()!!.getButton(button).performClick()
        idle()
    }

    fun dialogMessage(): String? = dialog()?.let { shadowOf(it).message?.toString() }

    fun dismissDialogs() {
        ShadowAlertDialog.getShownDialogs().forEach { it.dismiss() }
        ShadowAlertDialog.reset()
        idle()
    }
}
