package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.State
import com.quatavex.sgmusiclibrary.remote.RemoteTrack

class PlayTrackAction(
    private val onPlayTrack: (RemoteTrack, String, List<RemoteTrack>) -> Unit,
    private val track: RemoteTrack,
    private val displayed: List<RemoteTrack>,
    private val selectedPeerUuid: State<String?>,
) : () -> Unit {
    override fun invoke() {
        // Fully qualified because the selectedPeerUuid property shadows the package-level
        // function.
        val peer = com.quatavex.sgmusiclibrary.ui.screens.selectedPeerUuid(selectedPeerUuid)
        // A null peer becomes an empty string, so onPlayTrack never receives null.
        onPlayTrack(track, peer ?: "", displayed)
    }
}
