/*
 * Invoking it stores the pressed track together with the displayed track list in the long-press
 * state, replacing any earlier pair.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.MutableState
import com.quatavex.sgmusiclibrary.remote.RemoteTrack

class TrackLongPressAction(
    private val track: RemoteTrack,
    private val displayed: List<RemoteTrack>,
    private val longPressedTrack: MutableState<Pair<RemoteTrack, List<RemoteTrack>>?>,
) : () -> Unit {
    override fun invoke() {
        longPressedTrack.value = track to displayed
    }
}
