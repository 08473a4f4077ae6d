/*
 * Manages peer sessions to paired devices over a signaling relay, together with pairing by code
 * and account login, and exposes each as a StateFlow for the UI. start() registers a network
 * callback and a process-lifecycle observer, then builds the SignalingClient and wires its
 * callbacks. Once the relay connection is up, it connects every stored paired device and launches
 * a retry loop. Sessions live in a concurrent map keyed by peer UUID; createAndConnectSession
 * replaces any existing entry and mirrors its state into sessionStates. A network change rebuilds
 * every session, while a return to the foreground rebuilds only the non-connected ones.
 */
package com.quatavex.sgmusiclibrary.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.quatavex.sgmusiclibrary.data.db.LibraryDatabase
import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import com.quatavex.sgmusiclibrary.data.settings.SettingsRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.jsonPrimitive
import org.webrtc.PeerConnectionFactory

/**
 * The first poll happens 5 s after login returns Pending, not immediately.
 */
private const val ACCOUNT_LOGIN_POLL_INTERVAL_MS = 5_000L
/**
 * Measured from a successful pair-request send, not from startPairing.
 */
private const val PAIRING_TIMEOUT_MS = 30_000L

class RemoteDeviceManager(
    private val context: Context,
    private val peerConnectionFactory: PeerConnectionFactory,
    private val db: LibraryDatabase,
    private val settings: SettingsRepository,
    private val scope: CoroutineScope,
) {
    val pairedDevices = db.pairedDeviceDao().observeAll()
    val accountEmail = settings.accountEmail

    /**
     * Holds at most one session per peer, because createAndConnectSession closes and removes any
     * prior entry first. It is also read from the signaling onSignal callback.
     */
    private val sessions = ConcurrentHashMap<String, PeerSession>()
    /**
     * Null until start()'s coroutine creates it. While it is null, createAndConnectSession returns
     * without doing anything and startPairing reports an error.
     */
    private var signalingClient: SignalingClient? = null
    /**
     * This timer is cancelled by approval, by decline, by a relay error, or by a new startPairing.
     */
    private var pairingTimeoutJob: Job? = null

    private val accountLoginClient = AccountLoginClient()
    /**
     * This job is cancelled by a new login, by cancelAccountLogin, and by handlePairApproved.
     */
    private var accountLoginPollJob: Job? = null

    /** Per-session connection state, keyed by peerDeviceUuid. */
    private val _sessionStates = MutableStateFlow<Map<String, PeerConnectionState>>(emptyMap())
    val sessionStates: StateFlow<Map<String, PeerConnectionState>> = _sessionStates.asStateFlow()

    private val _pairingState = MutableStateFlow<PairingUiState>(PairingUiState.Idle)
    val pairingState: StateFlow<PairingUiState> = _pairingState.asStateFlow()

    private val _accountLoginState = MutableStateFlow<AccountLoginUiState>(AccountLoginUiState.Idle)
    val accountLoginState: StateFlow<AccountLoginUiState> = _accountLoginState.asStateFlow()

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Null before the first callback, so the initial network never counts as a change.
     */
    private var lastNetwork: Network? = null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Example: the first callback for A only records A. A later callback for B sees A != B
            // and reconnects everything. A repeated callback for A does nothing.
            val networkChanged = lastNetwork != null && lastNetwork != network
            lastNetwork = network
            if (networkChanged) {
                scope.launch { reconnectAll() }
            }
        }
    }

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            scope.launch { reconnectStale() }
        }
    }

    fun start() {
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        scope.launch {
            val myUuid = settings.getOrCreateDeviceUuid()
            val client = SignalingClient(scope, myUuid)
            signalingClient = client
            // handlePairApproved suspends for the database upsert, so it runs in its own
            // coroutine.
            client.onPairApproved = { peerUuid, peerName, sharedToken ->
                scope.launch { handlePairApproved(peerUuid, peerName, sharedToken) }
            }
            // Both failure callbacks stop the timeout timer before showing the error.
            client.onPairDeclined = {
                pairingTimeoutJob?.cancel()
                _pairingState.value = PairingUiState.Error("Pairing declined by the desktop.")
            }
            client.onPairError = { reason ->
                pairingTimeoutJob?.cancel()
                _pairingState.value = PairingUiState.Error(reason)
            }
            // Only "answer" signals with both an sdp and a type are handled. They go to the
            // sending peer's session, and signals from peers without a session are dropped.
            client.onSignal = { fromUuid, data ->
                val kind = data["kind"]?.jsonPrimitive?.content
                if (kind == "answer") {
                    val sdp = data["sdp"]?.jsonPrimitive?.content
                    val type = data["type"]?.jsonPrimitive?.content
                    if (sdp != null && type != null) {
                        sessions[fromUuid]?.onAnswerReceived(sdp, type)
                    }
                }
            }
            client.start()

            // Auto-connect all known paired devices once the relay knows this device (an offer sent
            // before register is not routed back, and a session left connecting is never retried),
            // then start a retry loop.
            client.connected.first { it }
            db.pairedDeviceDao().getAll().forEach { device ->
                createAndConnectSession(device.peerDeviceUuid, device.sharedToken)
            }
            // The retry loop begins only after the initial connect pass.
            startRetryLoop()
        }
    }

    /**
     * Every 30 s it rebuilds sessions whose state is FAILED. Paired devices with no session at all
     * (null state) are not picked up here. The loop runs for as long as scope lives.
     */
    private fun startRetryLoop() {
        scope.launch {
            while (true) {
                delay(30_000L)
                // Skips the pass while the relay is down or the client does not exist yet.
                if (signalingClient?.connected?.value != true) continue
                db.pairedDeviceDao().getAll().forEach { device ->
                    val state = sessions[device.peerDeviceUuid]?.state?.value
                    if (state == PeerConnectionState.FAILED) {
                        createAndConnectSession(device.peerDeviceUuid, device.sharedToken)
                    }
                }
            }
        }
    }

    /**
     * Fails straight away with an Error when there is no client or the relay is disconnected, so
     * Waiting is shown only when a request can actually be attempted.
     */
    fun startPairing(code: String) {
        val client = signalingClient
        if (client == null) {
            _pairingState.value = PairingUiState.Error("Not connected to relay yet. Try again in a moment.")
            return
        }
        if (!client.connected.value) {
            _pairingState.value = PairingUiState.Error("Not connected to relay - check your connection and try again.")
            return
        }
        // Stops an earlier request's timer from firing against this new Waiting state.
        pairingTimeoutJob?.cancel()
        _pairingState.value = PairingUiState.Waiting
        scope.launch {
            val deviceName = settings.deviceName.first() ?: android.os.Build.MODEL
            // Returns false when there is no open socket or OkHttp refuses the send. In that case
            // no timeout is started.
            val ok = client.sendPairRequest(code, deviceName)
            if (!ok) {
                _pairingState.value = PairingUiState.Error("Could not reach the relay - check your connection and try again.")
                return@launch
            }
            // 30-second timeout in case the desktop doesn't respond.
            pairingTimeoutJob = scope.launch {
                delay(PAIRING_TIMEOUT_MS)
                // If approval, decline or an error has already replaced Waiting, the timeout
                // leaves that state alone.
                if (_pairingState.value is PairingUiState.Waiting) {
                    _pairingState.value = PairingUiState.Error("Timed out waiting for the desktop to respond.")
                }
            }
        }
    }

    fun dismissPairingResult() {
        _pairingState.value = PairingUiState.Idle
    }

    /**
     * Sends an account login request (listener role by default) and, while it is pending,
     * polls for the confirmation result.
     */
    fun loginWithAccount(email: String, password: String, requestedRole: String = "listener") {
        // Cancels any earlier poll so only the newest login's confirmation drives the state.
        accountLoginPollJob?.cancel()
        _accountLoginState.value = AccountLoginUiState.Waiting
        scope.launch {
            val deviceUuid = settings.getOrCreateDeviceUuid()
            val deviceName = settings.deviceName.first() ?: android.os.Build.MODEL
            when (val result = accountLoginClient.login(email, password, deviceUuid, deviceName, requestedRole)) {
                is DeviceLoginResult.Failed -> {
                    _accountLoginState.value = AccountLoginUiState.Error(result.message)
                }
                is DeviceLoginResult.Pending -> {
                    // The email is stored only once the request is pending; a Failed result never
                    // stores it.
                    settings.setAccountEmail(email)
                    accountLoginPollJob = scope.launch { accountLoginPollLoop(result.confirmationId) }
                }
            }
        }
    }

    /**
     * Stops polling but leaves accountLoginState unchanged, for example still Waiting.
     */
    fun cancelAccountLogin() {
        accountLoginPollJob?.cancel()
        accountLoginPollJob = null
    }

    fun dismissAccountLoginResult() {
        _accountLoginState.value = AccountLoginUiState.Idle
    }

    /**
     * Only CONFIRMED, DECLINED and EXPIRED end the loop. PENDING and UNKNOWN both wait another 5
     * s, so the loop runs until it is cancelled if no final answer arrives.
     */
    private suspend fun accountLoginPollLoop(confirmationId: Int) {
        while (true) {
            delay(ACCOUNT_LOGIN_POLL_INTERVAL_MS)
            when (accountLoginClient.poll(confirmationId)) {
                DeviceLoginPollResult.PENDING -> Unit
                DeviceLoginPollResult.CONFIRMED -> {
                    _accountLoginState.value = AccountLoginUiState.Confirmed
                    return
                }
                DeviceLoginPollResult.DECLINED -> {
                    _accountLoginState.value = AccountLoginUiState.Declined
                    return
                }
                DeviceLoginPollResult.EXPIRED -> {
                    _accountLoginState.value = AccountLoginUiState.Expired
                    return
                }
                DeviceLoginPollResult.UNKNOWN -> Unit
            }
        }
    }

    /** Forces a signaling reconnect, then reconnects every paired device. */
    private suspend fun reconnectAll() {
        // forceReconnect cancels the socket, and the client's loop reopens it after its 5 s pause.
        // The sessions below are rebuilt immediately on the same client object.
        signalingClient?.forceReconnect()
        db.pairedDeviceDao().getAll().forEach { device ->
            createAndConnectSession(device.peerDeviceUuid, device.sharedToken)
        }
    }

    /** Reconnects peers that are not currently connected. */
    private suspend fun reconnectStale() {
        // A missing session gives a null state, which also counts as not connected, so that device
        // gets a new session.
        db.pairedDeviceDao().getAll().forEach { device ->
            val state = sessions[device.peerDeviceUuid]?.state?.value
            if (state != PeerConnectionState.CONNECTED) {
                createAndConnectSession(device.peerDeviceUuid, device.sharedToken)
            }
        }
    }

    fun connectDevice(peerUuid: String) {
        scope.launch {
            // An unknown peer UUID is ignored.
            val device = db.pairedDeviceDao().getByUuid(peerUuid) ?: return@launch
            createAndConnectSession(peerUuid, device.sharedToken)
        }
    }

    fun disconnectDevice(peerUuid: String) {
        // Removes the peer from the map and refreshes sessionStates so the peer disappears from
        // the UI map.
        sessions.remove(peerUuid)?.close()
        refreshStatesMap()
    }

    fun unpairDevice(peerUuid: String) {
        disconnectDevice(peerUuid)
        // The session closes synchronously, but the database row is deleted later, inside a
        // coroutine.
        scope.launch { db.pairedDeviceDao().delete(peerUuid) }
    }

    fun getSession(peerUuid: String): PeerSession? = sessions[peerUuid]

    private suspend fun handlePairApproved(peerUuid: String, peerName: String, sharedToken: String) {
        pairingTimeoutJob?.cancel()
        // Approval also stops any account-login polling without changing accountLoginState.
        cancelAccountLogin()
        val entity = PairedDeviceEntity(
            peerDeviceUuid = peerUuid,
            displayName = peerName,
            sharedToken = sharedToken,
            pairedAt = System.currentTimeMillis(),
        )
        // Upsert means pairing again with a known peer replaces its name, token and pairedAt.
        db.pairedDeviceDao().upsert(entity)
        _pairingState.value = PairingUiState.Success(peerName)
        createAndConnectSession(peerUuid, sharedToken)
    }

    /**
     * Returns silently before start() has created the client. Otherwise the old session is closed
     * and removed before the new one is stored.
     */
    private fun createAndConnectSession(peerUuid: String, sharedToken: String) {
        val client = signalingClient ?: return
        sessions.remove(peerUuid)?.close()
        val session = PeerSession(peerConnectionFactory, peerUuid, sharedToken, client, scope)
        sessions[peerUuid] = session
        scope.launch { session.connect(sharedToken) }
        // Forward every state transition to the UI map.
        scope.launch { session.state.collect { refreshStatesMap() } }
    }

    private fun refreshStatesMap() {
        // Rebuilt as a whole from the live map rather than patched, so removed sessions drop out
        // of it.
        _sessionStates.value = sessions.mapValues { it.value.state.value }
    }
}
