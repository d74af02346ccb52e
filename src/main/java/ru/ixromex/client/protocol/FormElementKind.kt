/*
 * Lists the element types a form line can declare, with UNKNOWN covering any type name that parse
 * does not recognise.
 */
package ru.ixromex.client.protocol

enum class FormElementKind {
    FORM,
    BUTTON,
    LABEL,
    DATE_TIME_PICKER,
    TEXT_BOX,
    CHECK_BOX,
    COMBO_BOX,
    LIST_BOX,
    IMAGE_VIEW,
    DATA_GRID,
    UNKNOWN;

    companion object {
        /**
         * Matching trims the value and ignores case, so " Label " gives LABEL; multi-word names
         * are written joined, like "datetimepicker".
         */
        fun parse(value: String): FormElementKind = when (value.trim().lowercase()) {
            "form" -> FORM
            "button" -> BUTTON
            "label" -> LABEL
            "datetimepicker" -> DATE_TIME_PICKER
            "textbox" -> TEXT_BOX
            "checkbox" -> CHECK_BOX
            "combobox" -> COMBO_BOX
            "listbox" -> LIST_BOX
            "imageview" -> IMAGE_VIEW
            "datagrid" -> DATA_GRID
            else -> UNKNOWN
        }
    }
}
