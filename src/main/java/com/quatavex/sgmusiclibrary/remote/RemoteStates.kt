package com.quatavex.sgmusiclibrary.remote

/** Where one paired device's peer session stands. */
enum class PeerConnectionState { CONNECTED, CONNECTING, FAILED, DISCONNECTED }

/** Progress of one pairing request, as the Connected Devices page shows it. */
sealed class PairingUiState {
    object Idle : PairingUiState()
    object Waiting : PairingUiState()
    data class Success(val deviceName: String) : PairingUiState()
    data class Error(val message: String) : PairingUiState()
}

/** One track of a paired desktop's library. */
data class RemoteTrack(
    val id: String,
    val title: String,
    val artist: String? = null,
    val album: String? = null,
    val durationMs: Long = 0,
)
