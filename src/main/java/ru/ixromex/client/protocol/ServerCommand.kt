/*
 * Represents each kind of server command as a closed set of immutable data-class variants, all
 * implementing one sealed interface. Code that matches on ServerCommand with an exhaustive `when`
 * expression must cover every variant, so adding a new variant breaks those call sites until they
 * handle it.
 */
package ru.ixromex.client.protocol

import ru.ixromex.client.printing.PrintRequest

sealed interface ServerCommand {
    /**
     * Each variant must supply this, so callers can read it without first matching the specific
     * case.
     */
    val raw: String

    data class Query(override val raw: String, val text: String) : ServerCommand
    data class Print(override val raw: String, val request: PrintRequest) : ServerCommand
    data class ErrorMessage(override val raw: String, val text: String) : ServerCommand
    data class ShowToast(override val raw: String, val text: String) : ServerCommand
    data class ShowMessage(override val raw: String, val text: String) : ServerCommand
    data class LoadDocumentHeader(override val raw: String, val key: String) : ServerCommand
    data class LoadDocumentTable(override val raw: String, val key: String) : ServerCommand
    data class LoadDocument(override val raw: String, val key: String) : ServerCommand
    data class SaveDocumentHeader(override val raw: String, val key: String) : ServerCommand
    data class SaveDocumentTable(override val raw: String, val key: String) : ServerCommand
    data class DeleteDocumentBackup(override val raw: String, val key: String) : ServerCommand
    /**
     * The only variant that carries a list of arguments in addition to its single-value fields.
     */
    data class Control(override val raw: String, val target: String, val value: String, val arguments: List<String>) : ServerCommand
    data class ExecuteJavaScript(override val raw: String, val event: String) : ServerCommand
    data class RepeatCall(override val raw: String, val event: String) : ServerCommand
    data class AddJavaScript(override val raw: String, val payload: String) : ServerCommand
    /**
     * These three variants carry nothing but raw, so a handler tells them apart by their type
     * alone.
     */
    data class PlaySuccessSound(override val raw: String) : ServerCommand
    data class PlayErrorSound(override val raw: String) : ServerCommand
    data class PlayBeep(override val raw: String) : ServerCommand
}
