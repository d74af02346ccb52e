/*
 * Connects a server-described form to Android views. It turns control states into "name;value;"
 * lines for requests and applies lists of server response lines back onto the views. apply parses
 * each line into a ServerCommand and hands it to a UI callback, the document snapshot store, the
 * JavaScript engine or a control update. Script results and document restores call apply again
 * from inside a batch, so applyDepth ensures script compilation happens only at the outermost
 * level, and layout release and grid refresh only once that level finishes. Grids touched in a
 * batch are collected in dirtyGrids and refreshed once at the end. Event names registered through
 * seteventoffline feed the grid row policy used during serialization.
 */
package ru.ixromex.client.ui

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import ru.ixromex.client.data.DocumentSnapshotStore
import ru.ixromex.client.data.upsert
import ru.ixromex.client.protocol.ChoiceListState
import ru.ixromex.client.protocol.DocumentCheckpoint
import ru.ixromex.client.protocol.FormElementDefinition
import ru.ixromex.client.protocol.FormElementKind
import ru.ixromex.client.protocol.FormFlags
import ru.ixromex.client.protocol.FormFontParser
import ru.ixromex.client.protocol.GridCommand
import ru.ixromex.client.protocol.GridSerializePolicy
import ru.ixromex.client.protocol.HardwareKeys
import ru.ixromex.client.protocol.ServerCommand
import ru.ixromex.client.protocol.ServerCommandParser
import ru.ixromex.client.protocol.TerminalCue
import ru.ixromex.client.script.OnlineJavaScriptEngine
import rs.welrozo.AllegroModule

internal class FormSession(
    val operation: String,
    val elements: List<FormElementDefinition>,
    val form: DynamicForm,
    private val onMessage: (String) -> Unit,
    private val onQuestion: (String, String) -> Unit,
    private val onToast: (String) -> Unit = {},
    private val onCue: (TerminalCue) -> Unit = {},
    private val documents: DocumentSnapshotStore? = null,
    private val onPrint: (ServerCommand.Print) -> Unit = {},
) {
    // Counts nested apply calls. runJavaScript and restore re-enter apply, so only depth 1
    // compiles scripts and only the return to 0 refreshes grids and releases layout.
    private var applyDepth = 0
    // associateBy keeps the last definition when two share a name.
    private val byName = elements.associateBy { it.name }
    // Linked set, so each grid is refreshed once per batch, in the order it was first updated.
    private val dirtyGrids = linkedSetOf<String>()
    // Filled by the seteventoffline target; GridSerializePolicy consults it when deciding whether
    // a grid sends all its rows.
    private val offlineEvents = linkedSetOf<String>()
    private val javaScript = OnlineJavaScriptEngine()
    // Passed to scripts as their barcode argument.
    var lastBarcode = ""

    // Emits one "name;value;" line per control, while a grid may emit many lines or none. FORM and
    // UNKNOWN kinds are skipped, as are definitions without a view and skipOnInput controls unless
    // includeSkipped is set. Example: a checked checkbox "qty" gives "qty;1;".
    fun serializeControls(
        includeSkipped: Boolean = false,
        event: String = "",
        allGridRows: Boolean? = null,
    ): List<String> = elements.flatMap { definition ->
        if (definition.kind == FormElementKind.FORM || definition.kind == FormElementKind.UNKNOWN) return@flatMap emptyList()
        if (!includeSkipped && definition.skipOnInput) return@flatMap emptyList()
        val view = form.controls[definition.name] ?: return@flatMap emptyList()
        when (definition.kind) {
            FormElementKind.CHECK_BOX -> listOf("${definition.name};${if ((view as CheckBox).isChecked) "1" else "0"};")
            FormElementKind.TEXT_BOX, FormElementKind.DATE_TIME_PICKER -> listOf("${definition.name};${(view as EditText).text};")
            FormElementKind.BUTTON, FormElementKind.LABEL -> listOf("${definition.name};${(view as TextView).text};")
            FormElementKind.DATA_GRID -> {
                // A null allGridRows lets the policy decide from the triggering event;
                // runJavaScript forces true.
                val sendAll = allGridRows ?: GridSerializePolicy.sendAllRows(
                    event = event,
                    gridName = definition.name,
                    eventKind = byName[event]?.kind ?: FormElementKind.UNKNOWN,
                    offlineEvents = offlineEvents,
                    eventCaption = byName[event]?.text.orEmpty(),
                )
                // A grid with no state contributes no lines at all.
                form.grids[definition.name]?.serialize(definition.name, sendAll).orEmpty()
            }
            FormElementKind.COMBO_BOX, FormElementKind.LIST_BOX ->
                listOf(form.choiceLists[definition.name]?.serialize(definition.name) ?: "${definition.name};;")
            else -> listOf("${definition.name};;")
        }
    }

    // Returns the events named by RepeatCall commands, in order, for the caller to fire.
    fun apply(lines: List<String>, sourceEvent: String): List<String> {
        val repeatEvents = mutableListOf<String>()
        val deferredExecutes = mutableListOf<String>()
        applyDepth++
        if (applyDepth == 1) {
            // Hold layout passes until the whole batch of updates has been applied.
            form.root.suppressLayout(true)
        }
        try {
            // Lines the parser rejects are dropped, and commands run in line order, so a Save
            // after a control update stores the updated values.
            lines.mapNotNull(ServerCommandParser::parse).forEach { command ->
            when (command) {
                is ServerCommand.ShowMessage -> onMessage(command.text)
                is ServerCommand.ShowToast -> onToast(command.text)
                is ServerCommand.ErrorMessage -> onMessage(command.text)
                is ServerCommand.PlayBeep -> onCue(TerminalCue.BEEP)
                is ServerCommand.PlayErrorSound -> onCue(TerminalCue.ERROR)
                is ServerCommand.PlaySuccessSound -> onCue(TerminalCue.SUCCESS)
                is ServerCommand.Query -> onQuestion(command.text, sourceEvent)
                is ServerCommand.RepeatCall -> repeatEvents += command.event
                is ServerCommand.SaveDocumentHeader -> documents?.upsert(
                    command.key, operation, header = serializeHeader(),
                )
                is ServerCommand.SaveDocumentTable -> documents?.upsert(
                    command.key, operation, table = serializeTable(),
                )
                is ServerCommand.LoadDocument -> restore(command.key, header = true, table = true)
                is ServerCommand.LoadDocumentHeader -> restore(command.key, header = true, table = false)
                is ServerCommand.LoadDocumentTable -> restore(command.key, header = false, table = true)
                is ServerCommand.DeleteDocumentBackup -> documents?.delete(command.key)
                is ServerCommand.AddJavaScript -> javaScript.queue(command.payload)
                is ServerCommand.ExecuteJavaScript -> if (command.event.isNotEmpty()) {
                    // If the engine is not ready yet, the event waits until this batch's queued
                    // scripts are compiled.
                    if (javaScript.isReady) {
                        runJavaScript(command.event)
                    } else {
                        deferredExecutes += command.event
                    }
                }
                is ServerCommand.Print -> onPrint(command)
                is ServerCommand.Control -> applySpecialOrControl(command)
            }
            }
            // Compilation happens after every line is processed, so all AddJavaScript payloads
            // from the batch are included. On failure the error is reported and deferred
            // executions do not run.
            if (applyDepth == 1) {
                if (!javaScript.compile(operation)) {
                    javaScript.lastError?.let(onMessage)
                } else {
                    deferredExecutes.forEach(::runJavaScript)
                }
            }
        } finally {
            // Runs in finally so the depth is restored and layout suppression is lifted even if a
            // command throws.
            applyDepth--
            if (applyDepth == 0) {
                dirtyGrids.forEach { name ->
                    form.gridViews[name]?.refresh()
                }
                dirtyGrids.clear()
                // Layout was suppressed for the whole batch, so a layout pass and redraw are
                // requested explicitly.
                form.root.suppressLayout(false)
                form.root.requestLayout()
                form.root.invalidate()
            }
        }
        return repeatEvents
    }

    // Refreshes immediately because this runs outside apply's batching.
    fun selectGridRow(name: String, index: Int) {
        form.grids[name]?.apply(GridCommand.Select(index))
        form.gridViews[name]?.refresh()
    }

    fun commandForHardwareKey(keyCode: Int): String? =
        // Keys bound to disabled controls are skipped.
        HardwareKeys.commandName(elements, keyCode) { definition ->
            form.controls[definition.name]?.isEnabled != false
        }

    private fun runJavaScript(event: String) {
        // Scripts always see every grid row, whatever the offline policy says.
        val snapshot = serializeControls(event = event, allGridRows = true)
        // Scripts read the grids' rows through AllegroModule's table-row calls.
        AllegroModule.tableRows = snapshot.map { it.dropLast(1) }
        val result = javaScript.execute(
            args = snapshot.toTypedArray(),
            form = operation,
            event = event,
            barcode = lastBarcode,
        )
        javaScript.lastError?.let(onMessage)
        // Script output is applied re-entrantly with the script's event as source, which raises
        // applyDepth.
        if (!result.isNullOrEmpty()) apply(result, event)
    }

    // Grid lines are left out of the header because serializeTable saves grids separately. Skipped
    // controls are excluded by serializeControls' defaults.
    private fun serializeHeader(): List<String> =
        DocumentCheckpoint.encodeHeader(
            serializeControls().filter { line ->
                byName[line.substringBefore(';')]?.kind != FormElementKind.DATA_GRID
            },
        )

    private fun serializeTable(): List<String> =
        DocumentCheckpoint.encodeTable(form.grids)

    private fun restore(key: String, header: Boolean, table: Boolean) {
        // Without a store or a saved snapshot nothing happens.
        val snapshot = documents?.load(key) ?: return
        // Header lines come before table lines, then the combined batch is applied like a server
        // response.
        val stored = buildList {
            if (header) addAll(snapshot.header)
            if (table) addAll(snapshot.table)
        }.map(DocumentCheckpoint::decodeLine)
        if (stored.isNotEmpty()) apply(stored, "LoadDocument")
    }

    /**
     * Handles the keyboard and offline-event targets; everything else is an ordinary control update.
     */
    private fun applySpecialOrControl(command: ServerCommand.Control) {
        // These targets are matched case-insensitively and never reach applyControl, whose byName
        // lookup is case-sensitive.
        when (command.target.lowercase()) {
            "showsoftinput" -> {
                // The value names the control to focus and open the keyboard for; an unknown name
                // does nothing.
                form.controls[command.value]?.requestFocus()
                showKeyboard(form.controls[command.value])
                return
            }
            "seteventoffline" -> {
                // Blank names are ignored, and the set absorbs duplicates.
                if (command.value.isNotBlank()) {
                    offlineEvents += command.value
                }
                return
            }
            "hidesoftinput" -> {
                hideKeyboard()
                return
            }
        }
        applyControl(command)
    }

    fun hideKeyboard() {
        // Hides the keyboard for the root's window and does nothing if the service is unavailable.
        val ime = form.root.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            ?: return
        ime.hideSoftInputFromWindow(form.root.windowToken, 0)
    }

    private fun showKeyboard(target: View?) {
        val view = target ?: return
        val ime = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            ?: return
        ime.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun applyControl(command: ServerCommand.Control) {
        // Targets that match no definition are ignored.
        val definition = byName[command.target] ?: return
        if (definition.kind == FormElementKind.DATA_GRID) {
            // If the command cannot be turned into a GridCommand, flags still apply and the grid
            // is still marked dirty.
            GridCommand.from(command)?.let { command ->
                form.grids[definition.name]?.apply(command)
            }
            // Grid updates carry the same visible/enabled/focus flags as other controls.
            applyFlags(form.controls[definition.name], command.arguments)
            dirtyGrids += definition.name
            return
        }
        val view = form.controls[definition.name] ?: return
        if (definition.kind == FormElementKind.COMBO_BOX || definition.kind == FormElementKind.LIST_BOX) {
            form.choiceLists[definition.name]?.let { applyChoiceList(view, it, command.value, autoSelectFirst = true) }
            applyFlags(view, command.arguments)
            return
        }
        // "NULL" in any case keeps the current value but still applies flags. CheckBox must be
        // tested before TextView because it is a TextView subclass; any value other than "1" or
        // "true" unchecks it.
        if (!command.value.equals("NULL", ignoreCase = true)) when (view) {
            is CheckBox -> view.isChecked = command.value == "1" || command.value.equals("true", ignoreCase = true)
            is EditText -> view.setText(command.value)
            is TextView -> view.text = if (definition.kind == FormElementKind.LABEL)
                // Labels are rendered as rich text sized from the definition's font.
                FormRichText.of(command.value, FormFontParser.parse(definition.font).size)
            else command.value
        }
        applyFlags(view, command.arguments)
    }

    private fun applyChoiceList(view: View, state: ChoiceListState, value: String, autoSelectFirst: Boolean) {
        // A "NULL" value leaves the list untouched.
        if (value.equals("NULL", ignoreCase = true)) return
        val adapter = when (view) {
            is Spinner -> view.adapter as? ArrayAdapter<String>
            is ListView -> view.adapter as? ArrayAdapter<String>
            else -> null
        } ?: return
        // An empty value resets the state and clears every item and checked choice.
        if (value.isEmpty()) {
            state.applyValue(value, autoSelectFirst)
            adapter.clear()
            if (view is ListView) view.clearChoices()
            return
        }
        // A non-empty value is added as one more item rather than replacing the list, and the
        // selection is then synced from the state.
        state.applyValue(value, autoSelectFirst)
        adapter.add(value)
        if (view is Spinner) {
            // A null selectedIndex leaves the current selection as it is.
            state.selectedIndex?.let(view::setSelection)
        } else if (view is ListView) {
            state.selectedIndex?.let { view.setItemChecked(it, true) }
        }
    }

    private fun applyFlags(view: View?, args: List<String>) {
        view ?: return
        // Arguments are the {visible, enabled, focus} flags; a flag that does not
        // resolve to a value leaves the property untouched.
        args.getOrNull(0)?.let(FormFlags::fromUpdate)?.let { visible ->
            view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
        args.getOrNull(1)?.let(FormFlags::fromUpdate)?.let { view.isEnabled = it }
        // Focus is only requested when the third flag resolves to true; false or missing does
        // nothing.
        if (FormFlags.fromUpdate(args.getOrNull(2).orEmpty()) == true) view.requestFocus()
    }
}
