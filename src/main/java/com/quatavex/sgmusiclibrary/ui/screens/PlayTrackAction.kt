package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames

private class PlayTrackAction(
    private val onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    private val track: TrackWithNames,
    private val filtered: List<TrackWithNames>,
) : () -> Unit {
    override fun invoke() {
        // The filtered list is passed along with the tapped track, not dropped.
        onPlayTrack(track, filtered)
    }
}
