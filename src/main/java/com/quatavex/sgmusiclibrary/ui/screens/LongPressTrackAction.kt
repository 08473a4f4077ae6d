/*
 * Records a long-pressed track together with the filtered track list captured at construction,
 * writing both as one pair into shared mutable state.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.MutableState
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames

private class LongPressTrackAction(
    private val track: TrackWithNames,
    private val filtered: List<TrackWithNames>,
    private val longPressedTrack: MutableState<Pair<TrackWithNames, List<TrackWithNames>>?>,
) : () -> Unit {
    override fun invoke() {
        longPressedTrack.value = track to filtered
    }
}
