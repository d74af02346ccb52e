package ru.ixromex.client.duty

/**
 * Lines of the duty exchange: `DutyNotice;id;title;text` in a poll answer, ids joined with ';'
 * in an acknowledgement.
 */
object DutyProtocol {
    private const val NOTICE = "DutyNotice"
    private const val MAX_ID_LENGTH = 64

    fun parse(commands: List<String>): List<DutyNotice> =
        commands.mapNotNull { line ->
            val parts = line.split(';', limit = 4)
            if (parts.size < 4 || !parts[0].trim().equals(NOTICE, ignoreCase = true)) return@mapNotNull null
            val id = parts[1].trim()
            if (!isId(id)) null else DutyNotice(id, parts[2].trim(), parts[3].trim())
        }

    fun isId(id: String): Boolean =
        id.isNotBlank() && id.length <= MAX_ID_LENGTH && id.none { it == ';' || it == '\n' || it == '\r' }

    fun ackData(ids: List<String>): String = ids.joinToString(";")
}
