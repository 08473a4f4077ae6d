package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import com.quatavex.sgmusiclibrary.ui.RemoteLibraryViewModel

//item content of the track list, builds the row for the track at a given index
class TrackItemContent(
    private val onPlayTrack: (RemoteTrack, String, List<RemoteTrack>) -> Unit,
    private val items: List<RemoteTrack>,
    private val viewModel: RemoteLibraryViewModel,
    private val displayed: List<RemoteTrack>,
    private val selectedPeerUuid: State<String?>,
    private val favouriteIds: State<Set<String>>,
    private val longPressedTrack: MutableState<Pair<RemoteTrack, List<RemoteTrack>>?>
) {
    //executed for each track in the list, essentially "builds" each track
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, otherwise items[index] throws IndexOutOfBoundsException
        val track = items[index]
        // reading favouriteIds.value here means a change to the favourite set recomposes this row
        val isFav = favouriteIds.value.contains(track.id)

        //when track is clicked, hand it to onPlayTrack together with the displayed list and selected peer
        val onPlay = remember(onPlayTrack, track, selectedPeerUuid, displayed) {
            TrackPlayAction(onPlayTrack, track, displayed, selectedPeerUuid)
        }

        //second row action, handled by the view model for this track
        val onToggleFavourite = remember(viewModel, track) {
            ToggleRemoteFavouriteAction(viewModel, track)
        }

        //when track is long pressed, set longPressedTrack track
        val onLongPress = remember(track, displayed) {
            TrackLongPressAction(track, displayed, longPressedTrack)
        }

        RemoteTrackRow(track, isFav, onPlay, onToggleFavourite, onLongPress)
    }
}
