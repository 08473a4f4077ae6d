package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel

/** Row content for one entry of the track list. */
private class TrackListItem(
    private val items: List<TrackWithNames>,
    private val onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    private val filtered: List<TrackWithNames>,
    private val viewModel: LibraryViewModel,
    private val longPressedTrack: MutableState<TrackWithNames?>
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must be within items, or this throws. The list being played is filtered, not
        // items.
        val track = items[index]
        
        // Playback receives the filtered list as well as the tapped track.
        val onClick = { onPlayTrack(track, filtered) }
        // A long press only queues the track; the info icon is what sets longPressedTrack.
        val onLongPress = { viewModel.addToQueue(track) }
        
        TrackRow(
            track = track,
            onClick = onClick,
            onLongClick = onLongPress,
            onInfoClick = { longPressedTrack.value = track }
        )
    }
}
