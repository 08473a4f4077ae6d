package com.quatavex.sgmusiclibrary.queue

/**
 * The now-playing queue, its order, and its navigation.
 */
class QueueManager {

    val queue: List<QueueEntry> get() = _queue            // read-only view
    private val _queue = mutableListOf<QueueEntry>()     // private backing store
    var currentPos: Int = -1; private set                // index in _queue; -1 = empty
    var repeatMode: RepeatMode = RepeatMode.OFF         // public
    var shuffle: Boolean = false
        set(value) { field = value; resetShuffleBookkeeping() }

    fun currentEntry(): QueueEntry? = _queue.getOrNull(currentPos)

    // Shuffle bookkeeping: a shuffled bag of not-yet-played indices plus a
    // rewind history.
    private var shuffleRemaining = mutableListOf<Int>()
    private var shuffleHistory = mutableListOf<Int>()
    private var historyPos = -1
    private var shuffleBagPopulatedOnce = false

    // ── External control ─────────────────────────────────────────────────────────

    /** Replace the queue wholesale. */
    fun setQueue(entries: List<QueueEntry>, startIndex: Int) {
        _queue.clear()
        _queue.addAll(entries)
        // An empty queue has lastIndex -1, so the position becomes -1; a negative startIndex also
        // gives -1 even when entries exist.
        currentPos = startIndex.coerceIn(-1, _queue.lastIndex)
        resetShuffleBookkeeping()
        // The bag stays empty here, so the first forward step fills it with every index, the
        // starting one included.
        if (shuffle && currentPos >= 0) {            // seed rewind history so Previous works from track 1
            shuffleHistory.add(currentPos)
            historyPos = 0
        }
    }

    /** Rebuild the queue from saved entries, position, shuffle and repeat state. */
    fun restore(entries: List<QueueEntry>, pos: Int, shuffleOn: Boolean, repeat: RepeatMode) {
        _queue.clear()
        _queue.addAll(entries)
        currentPos = pos.coerceIn(-1, _queue.lastIndex)
        // Setting shuffle resets the bag and history; shuffle resumes from the
        // restored position.
        shuffle = shuffleOn
        repeatMode = repeat
        if (shuffle && currentPos >= 0) {
            shuffleHistory.add(currentPos)
            historyPos = 0
        }
    }

    /** Empty the queue and reset the position. */
    fun clear() {
        _queue.clear()
        currentPos = -1
        resetShuffleBookkeeping()
    }

    /** Select a visible queue row as the new playback position while keeping
     * shuffle's rewindable history in sync: any forward history is dropped. */
    fun jumpTo(position: Int) {
        if (position !in _queue.indices) return
        currentPos = position
        if (shuffle) {
            if (historyPos < shuffleHistory.size - 1) {
                // Rewound-past entries are discarded so a later forward step deals from the bag
                // instead of replaying them.
                shuffleHistory.subList(historyPos + 1, shuffleHistory.size).clear()
            }
            shuffleHistory.add(position)
            historyPos = shuffleHistory.size - 1
            // Taking the row out of the bag keeps it from being dealt again in this pass.
            shuffleRemaining.remove(position)
        }
    }

    /** Remove one visible queue row and keep [currentPos] pointing at the same
     * loaded playback occurrence when the row before it is removed. Removing the
     * loaded row intentionally advances to the item now occupying that slot. */
    fun removeAt(position: Int): Int {
        if (position !in _queue.indices) return currentPos
        _queue.removeAt(position)
        currentPos = when {
            _queue.isEmpty() -> -1
            position < currentPos -> currentPos - 1
            // The loaded row was removed, so the same index now holds the following entry, or the
            // new last entry if it was at the end. Example: size 5, current 4, remove 4 gives
            // current 3.
            position == currentPos -> currentPos.coerceAtMost(_queue.lastIndex)
            else -> currentPos
        }
        // Removal changes every later shuffle-history index. Rebuild from the
        // new loaded row rather than translating history after a destructive edit.
        resetShuffleBookkeeping()
        if (shuffle && currentPos >= 0) {
            shuffleHistory.add(currentPos)
            historyPos = 0
        }
        return currentPos
    }

    // ── Navigation ──────────────────────────────────────────────────────────────

    /**
     * Advance to the next track and return its index, or null for end-of-queue.
     * [userInitiated] bypasses Repeat-one; otherwise Repeat-one stays on the
     * current index.
     */
    fun advanceForward(userInitiated: Boolean): Int? {
        if (_queue.isEmpty()) return null
        // Automatic advance under Repeat-one replays the same index without touching the shuffle
        // history.
        if (!userInitiated && repeatMode == RepeatMode.ONE) return currentPos
        return if (shuffle) advanceShuffleForward() else advanceSequentialForward()
    }

    /**
     * Consume one "previous" press. More than 3 seconds into the track restarts
     * it; otherwise moves back, or restarts when there is nothing earlier.
     */
    fun previous(currentPositionMs: Long): PreviousAction {
        // This is checked before the empty check, so an empty queue past 3 seconds still gets
        // RestartCurrent.
        if (currentPositionMs > 3000L) return PreviousAction.RestartCurrent
        if (_queue.isEmpty()) return PreviousAction.NothingToDo
        return if (shuffle) {
            // Index 0 of the history is the seeded starting track, so going back stops there.
            if (historyPos > 0) {
                historyPos -= 1
                currentPos = shuffleHistory[historyPos]
                PreviousAction.MoveTo(currentPos)
            } else {
                PreviousAction.RestartCurrent
            }
        } else {
            val idx = currentPos - 1
            // Sequential previous never wraps to the end, even under Repeat-all.
            if (idx >= 0) {
                currentPos = idx
                PreviousAction.MoveTo(currentPos)
            } else {
                PreviousAction.RestartCurrent
            }
        }
    }

    /**
     * Append entries at the end. [resetShuffleBookkeeping] runs only when the
     * queue was empty before.
     */
    fun addEntries(entries: List<QueueEntry>) {
        if (entries.isEmpty()) return
        val wasEmpty = _queue.isEmpty()
        _queue.addAll(entries)
        if (wasEmpty) {
            currentPos = 0                // first entry added from an empty start
            resetShuffleBookkeeping()
            if (shuffle) {                // seed rewind history, same as setQueue
                shuffleHistory.add(0)
                historyPos = 0
            }
        } else if (shuffle) {
            // Appended entries join the remaining bag in random order so they are still reachable.
            val newIdxs = (_queue.size - entries.size until _queue.size).toMutableList()
            shuffleInPlace(newIdxs)
            shuffleRemaining.addAll(newIdxs)
        }
    }

    /** "Play Next": insert immediately after the currently playing entry without
     * discarding the now-playing item or the user's existing future order. */
    fun insertAfterCurrent(entries: List<QueueEntry>) {
        if (entries.isEmpty()) return
        if (_queue.isEmpty()) {
            _queue.addAll(entries)
            currentPos = 0
            resetShuffleBookkeeping()
            if (shuffle) {
                shuffleHistory.add(0)
                historyPos = 0
            }
            return
        }
        val insertAt = currentPos + 1
        _queue.addAll(insertAt, entries)
        val delta = entries.size
        // Every stored index at or after the insertion point moves up by the inserted count.
        // Example: current 2 with 3 entries inserted gives insertAt 3, and a stored 5 becomes 8.
        for (i in shuffleRemaining.indices) {
            if (shuffleRemaining[i] >= insertAt) shuffleRemaining[i] = shuffleRemaining[i] + delta
        }
        for (i in shuffleHistory.indices) {
            if (shuffleHistory[i] >= insertAt) shuffleHistory[i] = shuffleHistory[i] + delta
        }
        // New indices go to the front of the bag so shuffle plays them next, in inserted order.
        if (shuffle) shuffleRemaining.addAll(0, (insertAt until insertAt + delta).toList())
    }

    /** Canonical persistence rows for the current queue order. */
    fun serializeEntries(): List<String> = _queue.map(QueueEntry::serialize)

    // ── Internals ───────────────────────────────────────────────────────────────

    /** Advances by one; at the end, wraps to index 0 under Repeat-all, else returns null. */
    private fun advanceSequentialForward(): Int? {
        val idx = currentPos + 1
        return when {
            idx < _queue.size -> { currentPos = idx; idx }
            repeatMode == RepeatMode.ALL -> { currentPos = 0; 0 }
            else -> null
        }
    }

    /**
     * Walks forward through rewound history first, then deals from the bag.
     *
     * When the bag runs out, it refills only if [RepeatMode.ALL] is active or it has not
     * been filled yet since the last reset ([shuffleBagPopulatedOnce]). A refill avoids
     * dealing the last-played index first.
     */
    private fun advanceShuffleForward(): Int? {
        // After Previous, forward replays the recorded history before dealing new indices.
        if (historyPos < shuffleHistory.size - 1) {
            historyPos += 1
            currentPos = shuffleHistory[historyPos]
            return currentPos
        }
        if (shuffleRemaining.isEmpty()) {
            // Without Repeat-all only one bag is dealt per reset. The second time it runs dry, the
            // end of the queue is reported.
            if (repeatMode != RepeatMode.ALL && shuffleBagPopulatedOnce) return null
            shuffleBagPopulatedOnce = true
            shuffleRemaining = _queue.indices.toMutableList().also(::shuffleInPlace)
            val lastPlayed = shuffleHistory.lastOrNull()
            // Example: if the fresh bag starts [4, 1, 0] and 4 was just played, it becomes [1, 4,
            // 0].
            if (shuffleRemaining.size > 1 && shuffleRemaining[0] == lastPlayed) {
                val swap = shuffleRemaining[0]
                shuffleRemaining[0] = shuffleRemaining[1]
                shuffleRemaining[1] = swap
            }
        }
        val next = shuffleRemaining.removeAt(0)
        shuffleHistory.add(next)
        historyPos = shuffleHistory.size - 1
        currentPos = next
        return next
    }

    private fun resetShuffleBookkeeping() {
        shuffleRemaining = mutableListOf()
        shuffleHistory = mutableListOf()
        historyPos = -1
        shuffleBagPopulatedOnce = false
    }
}
