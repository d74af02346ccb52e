package ru.ixromex.client.printing

/**
 * Printer command language, including a value for when the printer's language is unknown.
 */
enum class PrinterLanguage {
    TSPL,
    ZPL,

    /** Язык не определён: подходит TSPL или ZPL. */
    TSPL_OR_ZPL,
}
