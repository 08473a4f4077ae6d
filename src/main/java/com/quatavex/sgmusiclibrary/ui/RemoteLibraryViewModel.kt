/*
 * Keeps the state for browsing a paired desktop's music through RemoteDeviceManager sessions, plus
 * a DAO-backed cache of track names and favourites. The derived StateFlows are started eagerly in
 * viewModelScope, so they hold current values even when no screen collects them. select sets the
 * chosen peer and clears the old results, then loads the track list from that peer's session in a
 * coroutine. fetchAudio downloads a track into cacheDir and reuses that file on later calls. The
 * names for queue entries come from the cache through track, which cacheTracks fills.
 */
package com.quatavex.sgmusiclibrary.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatavex.sgmusiclibrary.data.db.dao.RemoteTrackDao
import com.quatavex.sgmusiclibrary.data.db.entity.RemoteTrackEntity
import com.quatavex.sgmusiclibrary.queue.QueueEntry
import com.quatavex.sgmusiclibrary.remote.PeerConnectionState
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager
import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** A paired desktop's library: the connected devices, the chosen one's tracks, remote favourites. */
class RemoteLibraryViewModel(
    val manager: RemoteDeviceManager,
    private val dao: RemoteTrackDao,
    private val cacheDir: File,
) : ViewModel() {
    /** Paired devices whose session is connected, as (uuid, name). */
    val connectedDevices: StateFlow<List<Pair<String, String>>> =
        combine(manager.pairedDevices, manager.sessionStates) { devices, states ->
            devices.filter { states[it.peerDeviceUuid] == PeerConnectionState.CONNECTED }
                .map { it.peerDeviceUuid to it.displayName }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * This is true once any device is paired, whether or not it is connected, and false until the
     * paired list first emits.
     */
    val hasPairedDevices: StateFlow<Boolean> = manager.pairedDevices.map { it.isNotEmpty() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Stays null until select is first called.
     */
    val selectedPeerUuid = MutableStateFlow<String?>(null)
    /**
     * select replaces the whole list; it is empty while a request is pending and after a request
     * fails.
     */
    val tracks = MutableStateFlow<List<RemoteTrack>>(emptyList())
    /**
     * Holds the message of the last IOException; other exception types are not caught by select.
     */
    val error = MutableStateFlow<String?>(null)
    /**
     * The DAO's favourite id list becomes a set for quick membership checks; favourites are keyed
     * by track id alone, with no peer.
     */
    val favouriteIds: StateFlow<Set<String>> = dao.observeFavouriteIds().map { it.toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** Chooses a desktop and asks its session for the track list. */
    fun select(peerUuid: String) {
        selectedPeerUuid.value = peerUuid
        // Clearing the list before the request keeps the previous device's tracks from showing
        // under the new selection.
        tracks.value = emptyList()
        error.value = null
        viewModelScope.launch {
            try {
                // A missing session is thrown as an IOException so that it takes the same error
                // path as a failed request.
                val session = manager.getSession(peerUuid) ?: throw IOException("Not connected")
                tracks.value = session.requestTracks()
            } catch (e: IOException) {
                // The exception's message may be null, in which case error stays null even though
                // the request failed.
                error.value = e.message
            }
        }
    }

    /**
     * Stores each track under peerUuid; these are the rows that track later reads.
     */
    suspend fun cacheTracks(peerUuid: String, tracks: List<RemoteTrack>) {
        dao.upsertAll(tracks.map { RemoteTrackEntity(peerUuid, it.id, it.title, it.artist, it.album, it.durationMs) })
    }

    /**
     * Returns the DAO's observable row for one cached track, which entryNames maps to names.
     */
    fun track(peerUuid: String, id: String) = dao.observe(peerUuid, id)

    fun toggleFavourite(id: String) {
        // A result of 0 from removeFavourite means no row was removed, so the id was not a
        // favourite and gets added; any other count means the removal was the toggle.
        viewModelScope.launch { if (dao.removeFavourite(id) == 0) dao.addFavourite(id) }
    }

    /** The entry's audio from its peer, cached as a file; null when the peer is gone or refuses. */
    suspend fun fetchAudio(entry: QueueEntry.Remote): File? {
        // The file name comes from the hash of peer and track id, shown unsigned so it carries no
        // minus sign; for example, a hashCode of -1 becomes 4294967295.
        val file = File(cacheDir, "remote-" + (entry.peerUuid + "-" + entry.trackId).hashCode().toUInt())
        // An existing file is returned without contacting the peer, even when that peer is
        // disconnected.
        if (file.exists()) return file
        // The session must both exist and be connected; otherwise the result is null.
        val session = manager.getSession(entry.peerUuid)
            ?.takeIf { it.state.value == PeerConnectionState.CONNECTED } ?: return null
        return try {
            // fetchTrack writes into the file; if it throws an IOException, the result is null.
            session.fetchTrack(entry.trackId, file)
            file
        } catch (e: IOException) {
            null
        }
    }
}
