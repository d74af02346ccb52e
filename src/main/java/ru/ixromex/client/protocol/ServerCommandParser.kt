/*
 * Turns one semicolon-separated server line into a typed command, with the first field as the
 * case-insensitive name and the second as the main argument. Known names map to dedicated
 * commands. Any other name is first offered to PrintCommands.parse and otherwise becomes a generic
 * Control carrying the name, the argument and the remaining fields.
 */
package ru.ixromex.client.protocol

import ru.ixromex.client.printing.PrintCommands

object ServerCommandParser {
    fun parse(line: String): ServerCommand? {
        val parts = line.split(';')
        val command = parts.firstOrNull()?.trim().orEmpty()
        // A blank name, as in "" or " ;x", yields null.
        if (command.isEmpty()) return null
        // A missing second field becomes "".
        val first = parts.getOrElse(1) { "" }.trim()
        // The fields from the third on are kept raw and untrimmed.
        val tail = parts.drop(2)
        return when (command.uppercase()) {
            "SHOWMESSAGE" -> ServerCommand.ShowMessage(line, first)
            "SHOWTOAST" -> ServerCommand.ShowToast(line, first)
            "ERROR" -> ServerCommand.ErrorMessage(line, first)
            "ADDJAVASCRIPT" -> ServerCommand.AddJavaScript(line, line.afterFirstSemicolon())
            "EXECUTEJAVASCRIPT" -> ServerCommand.ExecuteJavaScript(line, first)
            "DOQUERYBOX" -> ServerCommand.Query(line, first)
            "REPEATCALL" -> ServerCommand.RepeatCall(line, first)
            "LOADDOCUMENT" -> ServerCommand.LoadDocument(line, first)
            "SAVEDOCUMENTTABLE" -> ServerCommand.SaveDocumentTable(line, first)
            "LOADDOCUMENTTABLE" -> ServerCommand.LoadDocumentTable(line, first)
            "SAVEDOCUMENTHEADER" -> ServerCommand.SaveDocumentHeader(line, first)
            "LOADDOCUMENTHEADER" -> ServerCommand.LoadDocumentHeader(line, first)
            "DELETEDOCUMENTBACKUP" -> ServerCommand.DeleteDocumentBackup(line, first)
            "PLAYBEEP" -> ServerCommand.PlayBeep(line)
            "PLAYSUCCESSSOUND" -> ServerCommand.PlaySuccessSound(line)
            "PLAYERRORSOUND" -> ServerCommand.PlayErrorSound(line)
            else -> PrintCommands.parse(line)?.let { ServerCommand.Print(line, it) }
                ?: ServerCommand.Control(line, command, first, tail)
        }
    }

    /**
     * Keeps everything after the first semicolon so scripts may contain semicolons:
     * "ADDJAVASCRIPT;a();b()" gives "a();b()". Without any semicolon the result is "".
     */
    private fun String.afterFirstSemicolon(): String {
        val i = indexOf(';')
        return if (i <= 0) "" else substring(i + 1).trim()
    }
}
