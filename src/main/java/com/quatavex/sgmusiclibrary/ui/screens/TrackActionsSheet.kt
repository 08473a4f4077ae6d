/*
 * Shows a modal bottom sheet for one track, with a header and three actions. Each action row runs
 * its callback and then calls onDismiss. Play Now passes the tapped track together with every
 * track in the current view, while Play Next and Add to Queue pass a list holding only the tapped
 * track.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames

@Composable
fun TrackActionsSheet(
    track: TrackWithNames,
    allTracksInView: List<TrackWithNames>,
    onPlayNow: (TrackWithNames, List<TrackWithNames>) -> Unit,
    onAddToQueue: (List<TrackWithNames>) -> Unit,
    onPlayNext: (List<TrackWithNames>) -> Unit,
    onDismiss: () -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        // Header: title + artist/album subtitle
        ListItem(
            headlineContent = {
                Text(track.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            supportingContent = {
                val sub = listOfNotNull(track.artist, track.album).joinToString(" — ")
                if (sub.isNotEmpty()) {
                    // listOfNotNull drops a missing artist or album, so artist "A" with no album
                    // gives "A". When both are null, sub is empty and no subtitle is drawn.
                    Text(sub, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        )
        HorizontalDivider()
        // Each click handler is remembered and keyed on the values it captures, so the lambda is
        // rebuilt only when one of those keys changes.
        ListItem(
            headlineContent = { Text("Play Now") },
            leadingContent = { Icon(Icons.Filled.PlayArrow, contentDescription = null) },
            modifier = Modifier.clickable(onClick = remember(onPlayNow, track, allTracksInView, onDismiss) { {
                // Only this action passes allTracksInView, so the caller gets the tapped track
                // along with the surrounding list.
                onPlayNow(track, allTracksInView)
                // The action callback runs before the dismiss request in each handler.
                onDismiss()
            }})
        )
        ListItem(
            headlineContent = { Text("Play Next") },
            leadingContent = { Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null) },
            modifier = Modifier.clickable(onClick = remember(onPlayNext, track, onDismiss) { {
                // The track is wrapped in a one-element list because these callbacks take a list.
                onPlayNext(listOf(track))
                onDismiss()
            }})
        )
        ListItem(
            headlineContent = { Text("Add to Queue") },
            leadingContent = { Icon(Icons.Filled.Add, contentDescription = null) },
            modifier = Modifier.clickable(onClick = remember(onAddToQueue, track, onDismiss) { {
                onAddToQueue(listOf(track))
                onDismiss()
            }})
        )
    }
}
