/*
 * Shows the current queue entry as a compact bar with a play/pause button and a skip button.
 * MiniPlayerBar reads the service's queue, current index and playing flag as state, then picks the
 * entry at that index. It passes the entry to entryNames, which turns a local or remote entry into
 * a (title, artist, album) triple. entryNames gets the triple from a flow on the matching view
 * model and collects it, so the bar redraws when the stored names change. Tapping the bar runs
 * onClick, and the two buttons call the service directly.
 */
package com.quatavex.sgmusiclibrary.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quatavex.sgmusiclibrary.playback.PlaybackService
import com.quatavex.sgmusiclibrary.queue.QueueEntry
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Title and artist of a queue entry: local ones from the library, remote ones from the cache. */
@Composable
fun entryNames(
    entry: QueueEntry?,
    libraryViewModel: LibraryViewModel,
    remoteLibraryViewModel: RemoteLibraryViewModel,
): Triple<String, String?, String?>? {
    // remember(entry) keeps one flow while the entry stays equal, so collectAsState does not
    // restart collection on every recomposition; a different entry builds a new flow.
    val flow = remember(entry) {
        when (entry) {
            // A null entry becomes a flow of a single null, so the caller simply gets null back.
            null -> flowOf(null)
            is QueueEntry.Local -> libraryViewModel.track(entry.trackId).map { t -> t?.let { Triple(it.title, it.artist, it.album) } }
            is QueueEntry.Remote -> remoteLibraryViewModel.track(entry.peerUuid, entry.trackId)
                .map { t -> t?.let { Triple(it.title, it.artist, it.album) } }
        }
    }
    // Null is returned until the flow first emits, and also whenever the track lookup emits null,
    // so callers must treat null as "no names yet".
    return flow.collectAsState(null).value
}

/** The playing track above the bottom bar; tapping it opens Now Playing. Nothing while the queue is empty. */
@Composable
fun MiniPlayerBar(
    service: PlaybackService?,
    libraryViewModel: LibraryViewModel,
    remoteLibraryViewModel: RemoteLibraryViewModel,
    onClick: () -> Unit,
) {
    // Without a service nothing is drawn, not even an empty bar.
    if (service == null) return
    val queue by service.queue.collectAsState()
    val index by service.currentIndex.collectAsState()
    val playing by service.isPlaying.collectAsState()
    // getOrNull gives null for an index outside the queue, such as -1, or 3 in a three-entry
    // queue, and the bar then draws nothing.
    val entry = queue.getOrNull(index) ?: return
    val names = entryNames(entry, libraryViewModel, remoteLibraryViewModel)
    Surface(tonalElevation = 3.dp, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The title shows as blank while the names are still loading.
                Text(names?.first ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The artist line appears only when an artist is known; the album, the triple's
                // third value, is not shown here.
                names?.second?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // The icon follows the collected isPlaying value, while the button itself always calls
            // togglePlayPause.
            IconButton(onClick = service::togglePlayPause) {
                Icon(
                    if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (playing) "Pause" else "Play",
                )
            }
            IconButton(onClick = service::next) { Icon(Icons.Filled.SkipNext, contentDescription = "Next") }
        }
    }
}
