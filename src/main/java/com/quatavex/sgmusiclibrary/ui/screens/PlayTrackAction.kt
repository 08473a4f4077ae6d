/*
 * Binds a play callback to one track and its surrounding list as a no-argument action; the remote
 * variant also passes a peer id.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import androidx.compose.runtime.State
import com.quatavex.sgmusiclibrary.remote.RemoteTrack

private class PlayTrackAction(
    private val onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    private val track: TrackWithNames,
    private val filtered: List<TrackWithNames>,
) : () -> Unit {
    override fun invoke() {
        onPlayTrack(track, filtered)
    }
}

class TrackPlayAction(
    private val onPlayTrack: (RemoteTrack, String, List<RemoteTrack>) -> Unit,
    private val track: RemoteTrack,
    private val displayed: List<RemoteTrack>,
    private val selectedPeerUuid: State<String?>,
) : () -> Unit {
    override fun invoke() {
        // The peer id is read at invocation, not construction, and a null selection becomes an
        // empty string.
        onPlayTrack(track, selectedPeerUuid.value ?: "", displayed)
    }
}
