/*
 * Tracks seen notice ids (the newest 100 are kept) and ids waiting for ack (at most 50), both as
 * FIFO queues. It also counts consecutive poll failures to pick the next delay. restore reloads
 * both queues from newline-joined text, the format the encoded methods write.
 */
package ru.ixromex.client.duty

class DutyInbox {
    private val seen = ArrayDeque<String>(); private val pending = ArrayDeque<String>(); var failures = 0; private set
    fun restore(pendingRaw: String, seenRaw: String) { pending.clear(); pending.addAll(decode(pendingRaw).take(50)); seen.clear(); seen.addAll(decode(seenRaw).takeLast(100)) }
    fun unseen(commands: List<String>) = DutyProtocol.parse(commands).filter { it.id !in seen && it.id !in pending }
    fun markForAck(ids: List<String>) { ids.filter(DutyProtocol::isId).forEach { id ->
        if (id !in seen) { seen.addLast(id); while (seen.size > 100) seen.removeFirst() }
        // When 50 ids are already pending, further ids are only marked seen and never queued for
        // ack.
        if (id !in pending && pending.size < 50) pending.addLast(id)
    } }
    fun acknowledge(ids: Collection<String>) { val done = ids.toSet(); pending.removeAll { it in done } }
    fun succeed() { failures = 0 }
    fun fail(): Long { failures++; return delay() }
    /**
     * Third consecutive fail() returns 60_000; before that, and after succeed(), the delay is
     * 15_000.
     */
    fun delay() = if (failures >= 3) 60_000L else 15_000L
    fun pendingIds() = pending.toList(); fun pendingEncoded() = pending.joinToString("\n"); fun seenEncoded() = seen.joinToString("\n")
    private fun decode(raw: String) = raw.split('\n').map { it.trim() }.filter(DutyProtocol::isId)
}
