package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import com.quatavex.sgmusiclibrary.ui.RemoteLibraryViewModel

/** The Remote tab: a connected paired desktop's tracks, played, queued and favourited from here. */
@Composable
fun RemoteLibraryScreen(
    viewModel: RemoteLibraryViewModel,
    onPlayTrack: (RemoteTrack, String, List<RemoteTrack>) -> Unit,
    onAddToQueue: (List<RemoteTrack>, String) -> Unit,
    onPlayNext: (List<RemoteTrack>, String) -> Unit,
    onRemoteDevices: () -> Unit,
) {
    val devices by viewModel.connectedDevices.collectAsState()
    val hasPaired by viewModel.hasPairedDevices.collectAsState()
    val tracks by viewModel.tracks.collectAsState()
    val error by viewModel.error.collectAsState()
    val selectedPeerUuid = viewModel.selectedPeerUuid.collectAsState()
    val favouriteIds = viewModel.favouriteIds.collectAsState()
    val longPressedTrack = remember { mutableStateOf<Pair<RemoteTrack, List<RemoteTrack>>?>(null) }

    // The first connected desktop is chosen when none (or one no longer connected) is.
    LaunchedEffect(devices) {
        if (devices.isNotEmpty() && devices.none { it.first == selectedPeerUuid.value }) {
            viewModel.select(devices.first().first)
        }
    }

    longPressedTrack.value?.let { (track, list) ->
        val peer = selectedPeerUuid.value ?: ""
        RemoteTrackActionsSheet(
            track = track,
            isFavourite = track.id in favouriteIds.value,
            onPlayNow = { onPlayTrack(track, peer, list) },
            onPlayNext = { onPlayNext(listOf(track), peer) },
            onAddToQueue = { onAddToQueue(listOf(track), peer) },
            onToggleFavourite = { viewModel.toggleFavourite(track.id) },
            onDismiss = { longPressedTrack.value = null },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Remote Library") },
                actions = {
                    IconButton(onClick = onRemoteDevices) {
                        Icon(Icons.Filled.Devices, contentDescription = "Connected Devices")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            when {
                !hasPaired -> Text("No paired device — pair a desktop in Connected Devices.", Modifier.padding(16.dp))
                devices.isEmpty() -> Text("No paired device is connected.", Modifier.padding(16.dp))
                else -> {
                    Row(Modifier.padding(horizontal = 12.dp)) {
                        devices.forEach { (uuid, name) ->
                            FilterChip(
                                selected = uuid == selectedPeerUuid.value,
                                onClick = { viewModel.select(uuid) },
                                label = { Text(name) },
                                modifier = Modifier.padding(end = 8.dp),
                            )
                        }
                    }
                    error?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
                    LazyColumn(Modifier.fillMaxSize()) {
                        val rowContent = TrackItemContent(
                            onPlayTrack, tracks, viewModel, tracks, selectedPeerUuid, favouriteIds, longPressedTrack,
                        )
                        items(tracks.size, key = { tracks[it].id }) { index -> rowContent(this, index) }
                    }
                }
            }
        }
    }
}

/** Long-press actions for one remote track. */
@Composable
fun RemoteTrackActionsSheet(
    track: RemoteTrack,
    isFavourite: Boolean,
    onPlayNow: () -> Unit,
    onPlayNext: () -> Unit,
    onAddToQueue: () -> Unit,
    onToggleFavourite: () -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        ListItem(headlineContent = { Text(track.title) }, supportingContent = track.artist?.let { { Text(it) } })
        HorizontalDivider()
        listOf(
            Triple("Play Now", Icons.Filled.PlayArrow, onPlayNow),
            Triple("Play Next", Icons.AutoMirrored.Filled.ArrowForward, onPlayNext),
            Triple("Add to Queue", Icons.Filled.Add, onAddToQueue),
        ).forEach { (label, icon, action) ->
            ListItem(
                headlineContent = { Text(label) },
                leadingContent = { Icon(icon, contentDescription = null) },
                modifier = Modifier.clickable { action(); onDismiss() },
            )
        }
        ListItem(
            headlineContent = { Text(if (isFavourite) "Remove from Favourites" else "Add to Favourites") },
            leadingContent = { RemoteTrackActionsSheetFavouriteIcon(isFavourite) },
            modifier = Modifier.clickable { onToggleFavourite(); onDismiss() },
        )
    }
}
