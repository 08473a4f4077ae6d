/*
 * Unit tests of QueueManager's rules on plain lists of local entries, with no Android involved:
 * shuffle dealing and history, repeat modes, the previous button, play-next insertion, removal,
 * and entry serialisation. Entry i has track id i + 1, so index 2 holds Local(3).
 */
package com.quatavex.sgmusiclibrary

import com.quatavex.sgmusiclibrary.queue.PreviousAction
import com.quatavex.sgmusiclibrary.queue.QueueEntry
import com.quatavex.sgmusiclibrary.queue.QueueManager
import com.quatavex.sgmusiclibrary.queue.RepeatMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QueueRulesTest {
    private fun entries(n: Int) = (1..n).map { QueueEntry.Local(it.toLong()) }
    private fun queue(n: Int, start: Int = 0, shuffle: Boolean = false) =
        QueueManager().apply { this.shuffle = shuffle; setQueue(entries(n), start) }

    @Test fun shuffleDealsEachRowOnceThenRewindsAndReplaysHistory() {
        val q = queue(5, start = 0, shuffle = true)
        // generateSequence stops at the first null, so this collects every advance until the round
        // is used up; the start row 0 is dealt too, just never first.
        val dealt = generateSequence { q.advanceForward(true) }.toList()
        assertEquals((0..4).toSet(), dealt.toSet())
        assertEquals(5, dealt.size)
        assertNotEquals(0, dealt.first())
        assertNull(q.advanceForward(true))
        // From the last dealt row, previous walks back through the deal order, and the next
        // advance replays dealt[3] from that history rather than dealing anew.
        assertEquals(PreviousAction.MoveTo(dealt[3]), q.previous(0))
        assertEquals(PreviousAction.MoveTo(dealt[2]), q.previous(0))
        assertEquals(dealt[3], q.advanceForward(true))
        q.repeatMode = RepeatMode.ALL
        q.advanceForward(true)
        assertEquals(5, generateSequence { q.advanceForward(true) }.take(5).toSet().size)
    }

    @Test fun repeatOneHoldsOnlyAutomaticAdvanceAndRepeatAllWraps() {
        // Two rows with index 1 (the last) current: with false, ONE holds at 1, OFF ends with null
        // and ALL wraps to 0.
        val q = queue(2, start = 1)
        q.repeatMode = RepeatMode.ONE
        assertEquals(1, q.advanceForward(false))
        q.repeatMode = RepeatMode.OFF
        assertNull(q.advanceForward(false))
        q.repeatMode = RepeatMode.ALL
        assertEquals(0, q.advanceForward(false))
    }

    @Test fun previousRestartsAfterThreeSecondsAndNeverWraps() {
        val q = queue(3, start = 1)
        // 3001 ms played restarts, but exactly 3000 moves back, so the threshold is strictly above
        // 3000; at index 0 there is nothing earlier, and it restarts rather than wrapping.
        assertEquals(PreviousAction.RestartCurrent, q.previous(3_001))
        assertEquals(1, q.currentPos)
        assertEquals(PreviousAction.MoveTo(0), q.previous(3_000))
        assertEquals(PreviousAction.RestartCurrent, q.previous(0))
        assertEquals(PreviousAction.NothingToDo, QueueManager().previous(0))
    }

    @Test fun playNextInsertsAfterCurrentAndShufflePlaysItNext() {
        val q = queue(3, start = 1)
        // Ids 1, 2, 3 with index 1 current: the pair goes in right after id 2, and the current
        // index is kept.
        q.insertAfterCurrent(listOf(QueueEntry.Local(8), QueueEntry.Local(9)))
        assertEquals(listOf(1L, 2L, 8L, 9L, 3L), q.queue.map { (it as QueueEntry.Local).trackId })
        assertEquals(1, q.currentPos)
        val s = queue(4, start = 2, shuffle = true)
        s.insertAfterCurrent(listOf(QueueEntry.Local(9)))
        // Four rows with index 2 current: the inserted row lands at index 3 and is the next
        // shuffle deal.
        assertEquals(3, s.advanceForward(true))
        assertEquals(QueueEntry.Local(9), s.currentEntry())
    }

    @Test fun removeAtKeepsTheLoadedRowOrTakesTheNext() {
        val q = queue(5, start = 2)
        assertEquals(2, q.removeAt(2))
        assertEquals(QueueEntry.Local(4), q.currentEntry())
        // After the current index 2 (id 3) is removed, id 4 takes its place; removing index 0
        // shifts it to 1, and index 3 is past the end of the three rows left, so nothing moves.
        assertEquals(1, q.removeAt(0))
        assertEquals(1, q.removeAt(3))
        assertEquals(QueueEntry.Local(4), q.currentEntry())
        // Removing the current row when it is last falls back to index 3; emptying the queue gives
        // -1.
        assertEquals(3, queue(5, start = 4).removeAt(4))
        assertEquals(-1, queue(1).removeAt(0))
    }

    @Test fun entriesSerialiseWithoutCommasAndParseBack() {
        val all = listOf(QueueEntry.Local(42), QueueEntry.Remote("peer-1", "a,b:c/d é.mp3"))
        val rows = all.map { it.serialize() }
        // Neither serialised form holds a comma, even with commas, colons and slashes in the
        // remote path; an unknown prefix parses to null.
        rows.forEach { assertFalse(it.contains(',')) }
        assertEquals(all, rows.map { QueueEntry.parse(it) })
        assertNull(QueueEntry.parse("X:1"))
    }
}
