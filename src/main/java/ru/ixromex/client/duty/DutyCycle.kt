/*
 * Runs one polling round for duty notices and returns the delay in milliseconds before the next
 * round. Acks still pending from earlier rounds are sent first. Then unseen notices are delivered
 * in order, and the delivered ids are queued and acknowledged right away. A failed poll raises the
 * failure count and returns the inbox delay.
 */
package ru.ixromex.client.duty

import ru.ixromex.client.data.ServiceCallResult

class DutyCycle(
    private val inbox: DutyInbox,
    private val poll: () -> ServiceCallResult,
    private val ack: (List<String>) -> ServiceCallResult,
    private val deliver: (DutyNotice) -> Unit,
) {
    fun run(): Long {
        acknowledgePending()
        return when (val result = poll()) {
            is ServiceCallResult.Success -> {
                val accepted = ArrayList<String>()
                for (notice in inbox.unseen(result.commands)) {
                    // Stop at the first notice that could not be delivered.
                    try {
                        deliver(notice)
                        accepted += notice.id
                    } catch (_: RuntimeException) {
                        // Undelivered notices stay out of seen and pending, so the next poll
                        // offers them again.
                        break
                    }
                }
                if (accepted.isNotEmpty()) inbox.markForAck(accepted)
                acknowledgePending()
                inbox.succeed()
                inbox.delay()
            }
            else -> inbox.fail()
        }
    }

    private fun acknowledgePending() {
        val pending = inbox.pendingIds()
        if (pending.isEmpty()) return
        val result = ack(pending)
        // A failed ack leaves the ids pending for retry on the next run and does not count as a
        // failure.
        if (result is ServiceCallResult.Success) inbox.acknowledge(pending)
    }
}
