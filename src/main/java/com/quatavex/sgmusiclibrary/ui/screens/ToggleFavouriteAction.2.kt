package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import com.quatavex.sgmusiclibrary.ui.RemoteLibraryViewModel

class ToggleFavouriteAction(
    private val viewModel: RemoteLibraryViewModel,
    private val track: RemoteTrack,
) : () -> Unit {
    override fun invoke() {
        // Only the track id is passed to the view model.
        viewModel.toggleFavourite(track.id)
    }
}
