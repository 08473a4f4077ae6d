/*
 * Builds the scrollable remote-devices screen as one lazy column. It holds a pairing header, an
 * account login section and then, only when paired devices exist, a heading and one row per
 * device. The caller passes in all screen state as Compose State holders. This class reads those
 * holders and hands the mutable ones down to child composables. Because it reads them during
 * composition, the column recomposes when they change.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import com.quatavex.sgmusiclibrary.remote.AccountLoginUiState
import com.quatavex.sgmusiclibrary.remote.PairingUiState
import com.quatavex.sgmusiclibrary.remote.PeerConnectionState
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager

class RemoteDevicesScreenContent(
    private val pairingState: State<PairingUiState>,
    private val remoteDeviceManager: RemoteDeviceManager,
    private val accountLoginState: State<AccountLoginUiState>,
    private val accountEmail: State<String?>,
    private val pairedDevices: State<List<PairedDeviceEntity>>,
    private val sessionStates: State<Map<String, PeerConnectionState>>,
    private val code: MutableState<String>,
    private val accountEmailInput: MutableState<String>,
    private val accountPasswordInput: MutableState<String>,
    private val showActivateSharingDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The caller's scaffold padding is applied first, then a further 16 dp on the left and
        // right, so content clears the bars and sits inset from the screen edges.
        val modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 16.dp)
        LazyColumn(modifier = modifier) {
            item {
                RemoteDevicesHeaderItem(
                    remoteDeviceManager = remoteDeviceManager,
                    code = code,
                    pairingState = pairingState
                )
            }

            item {
                AccountLoginSection(
                    remoteDeviceManager = remoteDeviceManager,
                    accountEmailInput = accountEmailInput,
                    accountPasswordInput = accountPasswordInput,
                    accountLoginState = accountLoginState,
                    accountEmail = accountEmail,
                    showActivateSharingDialog = showActivateSharingDialog
                )
            }

            // An empty list adds neither the heading nor any device rows.
            val paired = pairedDevices.value
            if (paired.isNotEmpty()) {
                item { PairedDevicesHeader() }
                // Keying by peerDeviceUuid keeps each row's remembered actions with the same
                // device when the list reorders or changes. Compose requires lazy keys to be
                // unique, so two entities with the same UUID in this list would fail at runtime.
                items(
                    items = paired,
                    key = { it.peerDeviceUuid }
                ) { device ->
                        val state = sessionStates.value[device.peerDeviceUuid] ?: PeerConnectionState.DISCONNECTED
                        // A device with no entry in sessionStates is shown as DISCONNECTED. Each
                        // action object is remembered with the manager and device as keys, so it
                        // is rebuilt only when one of those keys stops comparing equal.
                        val connectAction = remember(remoteDeviceManager, device) { ConnectDeviceAction(remoteDeviceManager, device) }
                        val disconnectAction = remember(remoteDeviceManager, device) { DisconnectDeviceAction(remoteDeviceManager, device) }
                        val unpairAction = remember(remoteDeviceManager, device) { UnpairDeviceAction(remoteDeviceManager, device) }
                        PairedDeviceRow(
                            device = device,
                            state = state,
                            onConnect = connectAction,
                            onDisconnect = disconnectAction,
                            onUnpair = unpairAction
                        )
                }
            }
        }
    }
}
