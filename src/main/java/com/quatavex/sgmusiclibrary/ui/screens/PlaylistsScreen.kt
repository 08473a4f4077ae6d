/*
 * Lists the playlists from the view model and, once one is picked, that playlist's tracks. A
 * single nullable state, open, switches between the two views: null shows the playlist list and a
 * playlist shows its tracks. The back arrow and the system back button both reset open to null.
 * The open playlist's tracks come from tracksForPlaylist as a flow. Tapping a track hands it and
 * the whole list to onPlayTrack, and a long press opens TrackActionsSheet with the add-to-queue
 * and play-next callbacks.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.data.db.entity.PlaylistEntity
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel

/** The .m3u playlists found among the added files; one opens to its tracks in the file's order. */
@Composable
fun PlaylistsScreen(
    viewModel: LibraryViewModel,
    onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    onAddToQueue: (List<TrackWithNames>) -> Unit,
    onPlayNext: (List<TrackWithNames>) -> Unit,
) {
    val playlists by viewModel.playlists.collectAsStateWithLifecycle()
    var open by remember { mutableStateOf<PlaylistEntity?>(null) }
    // Holds the track whose action sheet is open; null means no sheet is shown.
    var longPressed by remember { mutableStateOf<TrackWithNames?>(null) }
    // Back is caught only while a playlist is open; on the list view it falls through to the
    // default back handling.
    BackHandler(enabled = open != null) { open = null }

    // Reading the state once means every branch below sees the same playlist in this pass.
    val current = open
    // remember(current) builds a new flow only when a different playlist opens; with none open, it
    // is a flow of one empty list.
    val tracks by remember(current) { current?.let(viewModel::tracksForPlaylist) ?: kotlinx.coroutines.flow.flowOf(emptyList()) }
        .collectAsState(emptyList())
    // The sheet shows while longPressed is set and receives the open playlist's tracks; its
    // dismiss callback clears longPressed.
    longPressed?.let { track ->
        TrackActionsSheet(track, tracks, onPlayTrack, onAddToQueue, onPlayNext) { longPressed = null }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(current?.name ?: "Playlists") },
                navigationIcon = {
                    if (current != null) {
                        // The back arrow appears only when a playlist is open, and it goes back to
                        // the list.
                        IconButton(onClick = { open = null }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    }
                },
            )
        },
    ) { padding ->
        val modifier = Modifier.fillMaxSize().padding(padding)
        when {
            // The empty message appears only on the list view; an open playlist with no tracks
            // shows an empty list instead.
            current == null && playlists.isEmpty() ->
                Text("No playlists yet — add .m3u files or a folder that holds them.", modifier.padding(16.dp))
            current == null -> LazyColumn(modifier) {
                // Rows are keyed by uri, so uris must be unique across playlists, because
                // LazyColumn rejects duplicate keys.
                items(playlists, key = { it.uri }) { playlist ->
                    ListItem(
                        headlineContent = { Text(playlist.name) },
                        modifier = Modifier.clickable { open = playlist },
                    )
                }
            }
            else -> LazyColumn(modifier) {
                // Track rows have no key, so they are identified by their position in the list.
                items(tracks.size) { index ->
                    val track = tracks[index]
                    // Tapping a row plays that track with the whole playlist as context; the heart
                    // toggles the favourite through the view model.
                    TrackRow(
                        track = track,
                        onClick = { onPlayTrack(track, tracks) },
                        onLongClick = { longPressed = track },
                        onToggleFavourite = { viewModel.toggleFavourite(track) },
                    )
                }
            }
        }
    }
}
