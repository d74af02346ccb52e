/*
 * Builds an Android view tree from a list of form element definitions. The FORM element supplies
 * the canvas size, falling back to FormLayoutCalculator constants when it is absent. Every other
 * known element becomes one widget, which is styled, enabled, shown and wired for keys before
 * being added to the canvas. User actions leave through the constructor callbacks: onEvent gets an
 * element name or a hotkey string, onGridSelection gets a grid name and index, and onCameraScan
 * fires for a button named Scan. Views and per-widget choice and grid states are collected into
 * name-keyed maps and returned together as a DynamicForm.
 */
package ru.ixromex.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import ru.ixromex.client.protocol.ChoiceListState
import ru.ixromex.client.protocol.DataGridState
import ru.ixromex.client.protocol.FormElementDefinition
import ru.ixromex.client.protocol.FormElementKind
import ru.ixromex.client.protocol.FormFontParser
import ru.ixromex.client.scanner.looksLikeScannedBarcode

class DynamicFormRenderer(
    private val context: Context,
    private val onEvent: (String) -> Unit,
    private val onGridSelection: (String, Int) -> Unit,
    private val onHotkey: (Int) -> String? = { null },
    private val onCameraScan: () -> Unit = {},
    private val suppressEditorAction: () -> Boolean = { false },
) {
    // Only FORM and UNKNOWN definitions are dropped; all others are given to the canvas in bind
    // and also turned into child views, in list order.
    internal fun render(elements: List<FormElementDefinition>): DynamicForm {
        val formElement = elements.firstOrNull { it.kind == FormElementKind.FORM }
        val visibleElements = elements.filter {
            it.kind != FormElementKind.FORM && it.kind != FormElementKind.UNKNOWN
        }
        val root = FormCanvasLayout(context).apply {
            bind(formElement?.width ?: FormLayoutCalculator.FALLBACK_WIDTH, formElement?.height ?: FormLayoutCalculator.FALLBACK_HEIGHT, visibleElements)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // Linked maps keep the definition order. If two elements share a name, both views are
        // still added to the canvas, but the map keeps only the later view, at the first one's
        // position.
        val controls = linkedMapOf<String, View>()
        val gridStates = linkedMapOf<String, DataGridState>()
        val gridViews = linkedMapOf<String, DataGridTableView>()
        val choiceListStates = linkedMapOf<String, ChoiceListState>()

        visibleElements.forEach { element ->
            val view = create(element, gridStates, choiceListStates)
            applyAppearance(view, element)
            view.isEnabled = element.enabled
            view.visibility = if (element.visible) View.VISIBLE else View.INVISIBLE
            // Widget minimums are cleared so platform defaults, such as a Button's theme minimum
            // height, cannot enlarge the control beyond what the canvas gives it.
            view.minimumWidth = 0
            view.minimumHeight = 0
            if (view is TextView) {
                view.minWidth = 0
                view.minHeight = 0
            }
            attachHotkeys(view, element)
            // Added with zero layout params; the size is not set here.
            root.addView(view, ViewGroup.LayoutParams(0, 0))
            controls[element.name] = view
            if (view is DataGridTableView) gridViews[element.name] = view
        }
        return DynamicForm(root, controls, gridStates, gridViews, choiceListStates)
    }

    private fun create(
        element: FormElementDefinition,
        gridStates: MutableMap<String, DataGridState>,
        choiceListStates: MutableMap<String, ChoiceListState>,
    ): View = when (element.kind) {
        // The label is first built with plain text, then its text is replaced by rich text sized
        // from the element's parsed font.
        FormElementKind.LABEL -> text(element.text).also { label ->
            label.text = FormRichText.of(element.text, FormFontParser.parse(element.font).size)
        }
        FormElementKind.BUTTON -> Button(context).apply {
            text = element.text
            setOnClickListener {
                // A button named Scan, in any letter case, opens the camera scan and sends no
                // onEvent.
                if (element.name.equals("Scan", ignoreCase = true)) onCameraScan()
                else onEvent(element.name)
            }
        }
        FormElementKind.TEXT_BOX, FormElementKind.DATE_TIME_PICKER -> EditText(context).apply {
            setText(element.text)
            if (element.isNumber) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setSingleLine()
            setBackgroundColor(PikPalette.white)
            // The listener always returns true, so the action is consumed even when no event is
            // sent, which happens while suppressEditorAction() is true or looksLikeScannedBarcode
            // accepts the current text.
            setOnEditorActionListener { _, _, _ ->
                if (!suppressEditorAction() && !looksLikeScannedBarcode(text?.toString().orEmpty()))
                    onEvent(element.name)
                true
            }
        }
        FormElementKind.CHECK_BOX -> CheckBox(context).apply {
            text = element.text
            // Only "1" or "true" in any case starts the box checked; any other text, including
            // empty, leaves it unchecked.
            isChecked = element.text == "1" || element.text.equals("true", ignoreCase = true)
        }
        FormElementKind.COMBO_BOX, FormElementKind.LIST_BOX -> {
            // Each combo or list box gets a fresh state, registered under its name before the view
            // exists, so the selection listeners below report into the same object the DynamicForm
            // holds.
            val state = ChoiceListState()
            choiceListStates[element.name] = state

            if (element.kind == FormElementKind.COMBO_BOX) {
                Spinner(context).apply {
                    // The adapter starts empty; no items are added here.
                    val spinnerAdapter = ArrayAdapter<Any>(
                        context,
                        android.R.layout.simple_spinner_item,
                    )
                    spinnerAdapter.setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item,
                    )
                    adapter = spinnerAdapter
                    onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long,
                        ) {
                            state.select(position)
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                            // A cleared spinner selection is passed to the state as -1.
                            state.select(-1)
                        }
                    }
                }
            } else {
                ListView(context).apply {
                    adapter = ArrayAdapter<Any>(
                        context,
                        android.R.layout.simple_list_item_activated_1,
                    )
                    choiceMode = ListView.CHOICE_MODE_SINGLE
                    // With focus turned off, the list is driven by taps only, and each tap both
                    // records the position and marks that row checked.
                    isFocusable = false
                    isFocusableInTouchMode = false
                    setBackgroundColor(PikPalette.white)
                    setOnItemClickListener { _, _, position, _ ->
                        state.select(position)
                        setItemChecked(position, true)
                    }
                }
            }
        }
        FormElementKind.IMAGE_VIEW -> {
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
        }
        // The grid state is sized by the number of columns, and grid row selections are forwarded
        // with the element's name.
        FormElementKind.DATA_GRID -> DataGridState(element.gridColumns.size).let { state ->
            gridStates[element.name] = state
            DataGridTableView(context, element.gridColumns, state) {
                onGridSelection(element.name, it)
            }
        }
        else -> text("")
    }

    private fun attachHotkeys(view: View, element: FormElementDefinition) {
        view.setOnKeyListener { focused, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            // Enter in an EditText is always consumed, even when no event is sent, so it never
            // reaches the hotkey lookup.
            if (focused is EditText && keyCode == KeyEvent.KEYCODE_ENTER) {
                if (!suppressEditorAction() && !looksLikeScannedBarcode(focused.text?.toString().orEmpty())) {
                    onEvent(element.name)
                }

                return@setOnKeyListener true
            }

            // Any other key is consumed only when onHotkey maps it to a non-empty string, which is
            // then sent as the event name.
            val hotkey = onHotkey(keyCode)

            if (!hotkey.isNullOrEmpty()) {
                onEvent(hotkey)
                true
            } else {
                false
            }
        }
    }

    private fun text(value: String?): TextView = TextView(context).apply {
        text = value
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        setTextColor(Color.DKGRAY)
        typeface = Typeface.DEFAULT
        setPadding(0, 0, 0, 0)
    }

    // Accepts either an "R/G/B" triple or a raw integer color value.
    private fun parseColor(value: String?, fallback: Int): Int {
        // Three parts are parsed as channels, each clamped to 0..255, for example "255/0/300"
        // gives rgb(255, 0, 255), while "a/1/2" returns the fallback. Any other shape is read as a
        // Long and cut to Int, so "4278190080" (0xFF000000) becomes opaque black.
        value?.trim()?.split('/')?.takeIf { it.size == 3 }?.let { channels ->
            val values = channels.map { it.toIntOrNull() ?: return fallback }
            return Color.rgb(values[0].coerceIn(0, 255), values[1].coerceIn(0, 255), values[2].coerceIn(0, 255))
        }
        value?.trim()?.toLongOrNull()?.let { return it.toInt() }
        return fallback
    }

    private fun applyAppearance(view: View, element: FormElementDefinition) {
        // Bold is the only font attribute used here; text color is applied only to TextView
        // subclasses and falls back to dark gray when unparseable.
        val font = FormFontParser.parse(element.font)
        if (view is TextView) {
            view.typeface = Typeface.create(
                Typeface.DEFAULT,
                if (font.bold) Typeface.BOLD else Typeface.NORMAL,
            )
            if (element.textColor.isNotBlank()) {
                view.setTextColor(parseColor(element.textColor, Color.DKGRAY))
            }
        }

        when {
            // Branch order matters: buttons always get a GradientDrawable, using light gray when
            // no color is given; other views take an explicit background color; an EditText
            // without one gets a white drawable in place of the plain white color set in create.
            element.kind == FormElementKind.BUTTON && view is Button -> {
                val buttonColor = if (element.backgroundColor.isNotBlank()) {
                    parseColor(element.backgroundColor, Color.TRANSPARENT)
                } else {
                    Color.rgb(0xe0, 0xe0, 0xe0)
                }
                view.background = GradientDrawable().apply { setColor(buttonColor) }
            }
            element.backgroundColor.isNotBlank() -> {
                view.setBackgroundColor(parseColor(element.backgroundColor, Color.TRANSPARENT))
            }
            view is EditText -> {
                view.background = GradientDrawable().apply { setColor(PikPalette.white) }
            }
        }
    }
}
