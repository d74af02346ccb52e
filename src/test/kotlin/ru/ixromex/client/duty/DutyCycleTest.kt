/*
 * Tests DutyCycle with lambdas for the poll, the acknowledgement and the delivery. Each test sets
 * their answers and records the acknowledged id lists and the delivered notices. The DutyInbox
 * keeps the seen ids and those still awaiting acknowledgement.
 */
package ru.ixromex.client.duty

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.ixromex.client.data.ServiceCallResult

class DutyCycleTest {
    private var pollAnswer: ServiceCallResult = ServiceCallResult.NetworkFailure("down")
    private var ackAnswer: ServiceCallResult = ServiceCallResult.Success(emptyList(), 200, "[]")
    private val acks = mutableListOf<List<String>>()
    private val delivered = mutableListOf<DutyNotice>()
    private val inbox = DutyInbox()
    private val cycle = DutyCycle(inbox, { pollAnswer }, { ids -> acks += ids; ackAnswer }, { delivered += it })

    private fun notices(vararg lines: String) = ServiceCallResult.Success(lines.toList(), 200, "")

    @Test
    fun deliversEachNoticeOnceAndAcknowledgesIt() {
        // Only the first line is delivered. ShowMessage lines are skipped, and a notice with an
        // empty id is dropped.
        pollAnswer = notices("DutyNotice;n1;Пожар;Склад 2", "ShowMessage;x", "DutyNotice;;id;x")
        assertEquals(15_000L, cycle.run())
        assertEquals(listOf(DutyNotice("n1", "Пожар", "Склад 2")), delivered)
        assertEquals(listOf(listOf("n1")), acks)

        // The same answer comes again, but n1 is already seen, so it is not delivered a second
        // time.
        cycle.run()
        assertEquals(1, delivered.size)
        assertEquals("n1", inbox.seenEncoded())
    }

    @Test
    fun aFailedAckStaysPendingAcrossARestartAndIsRetried() {
        ackAnswer = ServiceCallResult.NetworkFailure("down")
        pollAnswer = notices("DutyNotice;n1;A;a", "DutyNotice;n2;B;b")
        cycle.run()
        assertEquals(listOf("n1", "n2"), inbox.pendingIds())

        // Pending and seen ids survive as encoded strings. After restore, the restarted cycle
        // sends the pending acknowledgement without delivering the notices again.
        val restored = DutyInbox().apply { restore(inbox.pendingEncoded(), inbox.seenEncoded()) }
        val restarted = DutyCycle(restored, { pollAnswer }, { ids -> acks += ids; ServiceCallResult.Success(emptyList(), 200, "") }, { delivered += it })
        restarted.run()
        assertEquals(2, delivered.size)
        assertEquals(listOf("n1", "n2"), acks.last())
        assertEquals(emptyList<String>(), restored.pendingIds())
    }

    @Test
    fun threeFailedPollsBackOffUntilOneSucceeds() {
        // Two failed polls return 15 000 and the third returns 60 000; a successful poll returns
        // 15 000 again.
        assertEquals(listOf(15_000L, 15_000L, 60_000L), List(3) { cycle.run() })
        pollAnswer = notices()
        assertEquals(15_000L, cycle.run())
    }

    @Test
    fun protocolKeepsWellFormedIdsAndJoinsAcks() {
        // Only a is kept, because a 65-character id and a line without a text field are dropped.
        // The fields after the title join into the text, x;y.
        assertEquals(listOf("a"), DutyProtocol.parse(listOf("DutyNotice;a;T;x;y", "DutyNotice;${"x".repeat(65)};T;x", "DutyNotice;b;T")).map { it.id })
        assertEquals("T", DutyProtocol.parse(listOf("DutyNotice;a;T;x;y")).single().title)
        assertEquals("x;y", DutyProtocol.parse(listOf("DutyNotice;a;T;x;y")).single().text)
        assertEquals("a;b", DutyProtocol.ackData(listOf("a", "b")))
    }
}
