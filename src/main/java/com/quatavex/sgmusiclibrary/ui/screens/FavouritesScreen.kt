/*
 * Shows the tracks from the view model's favourites flow as a keyed list inside a scaffold, or a
 * hint when that list is empty. Tapping a row plays it with the whole favourites list, the heart
 * toggles it through the view model, and a long press stores the track until the sheet's closing
 * lambda clears it.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel

/** Lists every favourite track; a long press opens the track actions sheet. */
@Composable
fun FavouritesScreen(
    viewModel: LibraryViewModel,
    onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    onAddToQueue: (List<TrackWithNames>) -> Unit,
    onPlayNext: (List<TrackWithNames>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED.
    val favourites by viewModel.favourites.collectAsStateWithLifecycle()
    // Null means no sheet is shown; any non-null value opens TrackActionsSheet for that track.
    var longPressed by remember { mutableStateOf<TrackWithNames?>(null) }

    longPressed?.let { track ->
        TrackActionsSheet(
            track = track, allTracksInView = favourites, onPlayTrack, onAddToQueue, onPlayNext,
        ) { longPressed = null }
    }

    Scaffold(
        modifier = modifier,
        topBar = { LibraryTopBar("Favourites") },
    ) { padding ->
        if (favourites.isEmpty()) {
            Text(
                text = "No favourites yet — tap the heart on any track.",
                modifier = Modifier.padding(padding).padding(16.dp),
            )
            // Returning early leaves the hint as the only content, so no empty LazyColumn is
            // built.
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Keying by id keeps each row's identity stable when favourites are added or removed.
            items(favourites, key = { it.id }) { track ->
                TrackRow(
                    track = track,
                    onClick = { onPlayTrack(track, favourites) },
                    onToggleFavourite = { viewModel.toggleFavourite(track) },
                    onLongClick = { longPressed = track },
                )
            }
        }
    }
}
