package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel
import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import com.quatavex.sgmusiclibrary.ui.RemoteLibraryViewModel

internal class ToggleFavouriteAction(
    private val viewModel: LibraryViewModel,
    private val track: TrackWithNames,
) : () -> Unit {
    override fun invoke() {
        // The view model sends the negation of the flag captured at construction, not a fresh read.
        viewModel.toggleFavourite(track)
    }
}

class ToggleRemoteFavouriteAction(
    private val viewModel: RemoteLibraryViewModel,
    private val track: RemoteTrack,
) : () -> Unit {
    override fun invoke() {
        // Only the track id is passed to the view model.
        viewModel.toggleFavourite(track.id)
    }
}
