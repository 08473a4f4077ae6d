package com.quatavex.sgmusiclibrary.queue

import java.net.URLDecoder
import java.net.URLEncoder

/** One row of the play queue: a library track, or a track of a paired desktop. */
sealed class QueueEntry {
    data class Local(val trackId: Long) : QueueEntry()
    data class Remote(val peerUuid: String, val trackId: String) : QueueEntry()

    /** One row with no comma, as SettingsRepository.saveQueue requires; [parse] reads it back. */
    fun serialize(): String = when (this) {
        is Local -> "L:$trackId"
        is Remote -> "R:${encode(peerUuid)}:${encode(trackId)}"
    }

    companion object {
        private fun encode(s: String) = URLEncoder.encode(s, "UTF-8")
        private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

        /** Null for a row that [serialize] did not write. */
        fun parse(row: String): QueueEntry? {
            val parts = row.split(":")
            return when {
                parts.size == 2 && parts[0] == "L" -> parts[1].toLongOrNull()?.let { Local(it) }
                parts.size == 3 && parts[0] == "R" -> Remote(decode(parts[1]), decode(parts[2]))
                else -> null
            }
        }
    }
}

enum class RepeatMode { OFF, ONE, ALL }

/** What one press of Previous does: restart the track, nothing, or move to a queue index. */
sealed class PreviousAction {
    object RestartCurrent : PreviousAction()
    object NothingToDo : PreviousAction()
    data class MoveTo(val index: Int) : PreviousAction()
}

/** Fisher-Yates shuffle of [list] in place. */
fun <T> shuffleInPlace(list: MutableList<T>) {
    list.shuffle()
}
