package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel

private class ToggleFavouriteAction(
    private val viewModel: LibraryViewModel,
    private val track: TrackWithNames,
) : () -> Unit {
    override fun invoke() {
        // Sends the negation of the flag captured at construction, not a fresh read.
        viewModel.toggleFavourite(track.id, !track.isFavourite)
    }
}
