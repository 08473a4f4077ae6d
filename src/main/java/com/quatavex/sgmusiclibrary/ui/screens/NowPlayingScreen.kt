/*
 * Shows the full player for the PlaybackService: the current track's names, a seek slider with
 * times, the transport, shuffle and repeat buttons, the queue, and seven equaliser sliders.
 * Playback values are read from the service as StateFlows, and every button calls the service
 * directly. The equaliser gains come from SettingsRepository and are written back through it in a
 * coroutine. Names for the header and for each queue row come from entryNames. Everything sits in
 * one LazyColumn: a header item, one item per queue entry, and an equaliser item.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quatavex.sgmusiclibrary.data.settings.SettingsRepository
import com.quatavex.sgmusiclibrary.playback.PlaybackService
import com.quatavex.sgmusiclibrary.queue.RepeatMode
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel
import com.quatavex.sgmusiclibrary.ui.RemoteLibraryViewModel
import com.quatavex.sgmusiclibrary.ui.entryNames
import kotlinx.coroutines.launch

/**
 * These label the equaliser sliders by position; the default gains list also has seven entries, so
 * the stored gains must not outnumber these labels.
 */
private val EQ_BANDS = listOf("60", "150", "400", "1k", "2.4k", "6k", "15k")

/**
 * Formats milliseconds as minutes and zero-padded seconds, so 125000 shows as 2:05. Minutes are
 * never folded into hours, so 3723000 shows as 62:03.
 */
private fun time(ms: Long) = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

/** The full player: the track, transport, shuffle and repeat, the queue and the equaliser. */
@Composable
fun NowPlayingScreen(
    service: PlaybackService?,
    libraryViewModel: LibraryViewModel,
    remoteLibraryViewModel: RemoteLibraryViewModel,
    settings: SettingsRepository,
) {
    // With no service, the queue reads as empty and the index as -1.
    val queue = service?.queue?.collectAsState()?.value.orEmpty()
    val index = service?.currentIndex?.collectAsState()?.value ?: -1
    // Returning here means the other service flows are collected only while something is queued.
    if (service == null || queue.isEmpty()) {
        Text("Nothing playing", Modifier.padding(16.dp))
        return
    }
    val playing by service.isPlaying.collectAsState()
    val position by service.positionMs.collectAsState()
    val duration by service.durationMs.collectAsState()
    val shuffle by service.shuffle.collectAsState()
    val repeat by service.repeatMode.collectAsState()
    // Seven zeroes are the starting value until the stored gains emit, so the sliders show flat
    // until then.
    val gains by settings.eqGains.collectAsState(List(7) { 0f })
    // Slider callbacks cannot suspend, so gain writes are launched in this scope, which is tied to
    // the composition and cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // An index outside the queue gives a null entry, and so empty names.
    val names = entryNames(queue.getOrNull(index), libraryViewModel, remoteLibraryViewModel)
    val active = MaterialTheme.colorScheme.primary
    val inactive = MaterialTheme.colorScheme.onSurfaceVariant

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item {
            Text(names?.first ?: "", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(top = 16.dp))
            // Joins artist and album with a dash, skipping whichever is missing.
            Text(listOfNotNull(names?.second, names?.third).joinToString(" — "))
            // Position is capped at duration, and the range's top is at least 1. So a zero
            // duration gives a range of 0..1 with value 0 rather than an empty range.
            Slider(
                value = position.coerceAtMost(duration).toFloat(),
                onValueChange = { service.seekTo(it.toLong()) },
                valueRange = 0f..duration.coerceAtLeast(1).toFloat(),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // These labels use the raw position, not the capped slider value.
                Text(time(position)); Text(time(duration))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Shuffle and repeat show their state through tint: primary when on and
                // onSurfaceVariant when off.
                IconButton(onClick = service::toggleShuffle) {
                    Icon(Icons.Filled.Shuffle, if (shuffle) "Shuffle on" else "Shuffle off", tint = if (shuffle) active else inactive)
                }
                IconButton(onClick = service::previous) { Icon(Icons.Filled.SkipPrevious, "Previous") }
                IconButton(onClick = service::togglePlayPause) {
                    Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing) "Pause" else "Play")
                }
                IconButton(onClick = service::next) { Icon(Icons.Filled.SkipNext, "Next") }
                // ONE gets the RepeatOne icon and any other mode gets Repeat, dimmed only for OFF.
                // The description uses the lower-cased enum name, so ONE reads "Repeat one".
                IconButton(onClick = service::cycleRepeat) {
                    Icon(
                        if (repeat == RepeatMode.ONE) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                        "Repeat ${repeat.name.lowercase()}",
                        tint = if (repeat == RepeatMode.OFF) inactive else active,
                    )
                }
            }
            Text("Queue", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
        }
        // There is one row per queue entry, each looking up its own names, and the row number is
        // the queue position passed to jumpTo and removeAt.
        items(queue.size) { row ->
            val rowNames = entryNames(queue[row], libraryViewModel, remoteLibraryViewModel)
            // The current row gets the secondary container background and the content description
            // "Current" for accessibility.
            val current = row == index
            Row(
                Modifier.fillMaxWidth()
                    .background(if (current) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
                    .clickable { service.jumpTo(row) }
                    .semantics { if (current) contentDescription = "Current" }
                    .padding(start = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(rowNames?.first ?: "", Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The remove button names its track; while the names load it reads "Remove " with
                // an empty title.
                IconButton(onClick = { service.removeAt(row) }) { Icon(Icons.Filled.Close, "Remove ${rowNames?.first ?: ""}") }
            }
        }
        item {
            Text("Equaliser", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
            // Draws one slider per stored gain, labelled from EQ_BANDS by its position.
            gains.forEachIndexed { band, gain ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(EQ_BANDS[band], Modifier.width(48.dp))
                    // Each change copies the current gains, replaces the one band and saves the
                    // whole list. For example, moving band 3 to 4.5 saves the list with index 3
                    // set to 4.5, and the range keeps every value within -12..12.
                    Slider(
                        value = gain,
                        onValueChange = { v -> scope.launch { settings.setEqGains(gains.toMutableList().also { it[band] = v }) } },
                        valueRange = -12f..12f,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
