package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import com.quatavex.sgmusiclibrary.remote.AccountLoginUiState
import com.quatavex.sgmusiclibrary.remote.PairingUiState
import com.quatavex.sgmusiclibrary.remote.PeerConnectionState
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager
import com.quatavex.sgmusiclibrary.remote.UserStatus

// Account, pairing, device management and session control UI for Remote Mode.
@Composable
fun RemoteDevicesScreen(
    manager:  RemoteDeviceManager,
    onBack:   () -> Unit,
    modifier: Modifier = Modifier,
) {
    // These two take an initial value, so until their first emission the device list is empty (its
    // section stays hidden) and the email is null.
    val pairedDevices  by manager.pairedDevices.collectAsStateWithLifecycle(initialValue = emptyList())
    val sessionStates  by manager.sessionStates.collectAsStateWithLifecycle()
    val pairingState   by manager.pairingState.collectAsStateWithLifecycle()
    val accountState   by manager.accountLoginState.collectAsStateWithLifecycle()
    val accountEmail   by manager.accountEmail.collectAsStateWithLifecycle(initialValue = null)

    // Held with remember, not rememberSaveable, so typed text is lost when the activity is
    // recreated.
    var password       by remember { mutableStateOf("") }
    var pairingCode    by remember { mutableStateOf("") }
    var activationEmail by remember { mutableStateOf("") }
    // Gates "Activate Device Sharing" behind a password re-entry confirmation.
    var showActivateSharingDialog by remember { mutableStateOf(false) }

    Scaffold(
        modifier = modifier,
        topBar   = {
            TopAppBar(
                title          = { Text("Connected Devices") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") } },
            )
        },
    ) { paddingValues ->
        LazyColumn(
            modifier            = Modifier.fillMaxSize(),
            contentPadding      = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {

            // ── Account section ────────────────────────────────────────
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape    = MaterialTheme.shapes.large,
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Account", style = MaterialTheme.typography.titleSmall)

                        // Loading and any other state show nothing above the password field.
                        when (val acct = accountState) {
                            is AccountLoginUiState.LoggedIn,
                            is AccountLoginUiState.Unregistered ->
                                Text(
                                    "Signed in as: $accountEmail",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            is AccountLoginUiState.Error ->
                                Text(acct.message, color = MaterialTheme.colorScheme.error)
                            else -> {}
                        }

                        OutlinedTextField(
                            value         = password,
                            onValueChange = { password = it },
                            label         = { Text("Account password") },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine    = true,
                            modifier      = Modifier.fillMaxWidth(),
                        )

                        // Disabled while a login is Loading so a second request cannot be sent
                        // before the first settles.
                        Button(
                            onClick  = { manager.login(password) },
                            enabled  = password.isNotEmpty() && accountState !is AccountLoginUiState.Loading,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Sign In / Create Account") }

                        // Entry point to the "Activate Device Sharing" flow, shown only once
                        // the account has a linked store.
                        val storeLinked = accountState as? AccountLoginUiState.LoggedIn
                        // The safe cast yields null for every state other than LoggedIn, so
                        // Unregistered and error states never show this button.
                        if (storeLinked?.status == UserStatus.STORE_LINKED) {
                            OutlinedButton(
                                onClick  = { showActivateSharingDialog = true },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("Activate Device Sharing") }
                        }
                    }
                }
            }

            // ── Pairing section ────────────────────────────────────────
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape    = MaterialTheme.shapes.large,
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Add Device", style = MaterialTheme.typography.titleSmall)

                        // Input is upper-cased on every keystroke. Length is not capped here, so
                        // anything other than exactly 6 characters leaves Claim Code disabled.
                        OutlinedTextField(
                            value         = pairingCode,
                            onValueChange = { pairingCode = it.uppercase() },
                            label         = { Text("6-character pairing code") },
                            singleLine    = true,
                            modifier      = Modifier.fillMaxWidth(),
                        )

                        // Disabled while Claiming so the same code is not submitted twice.
                        Button(
                            onClick  = { manager.claimPairingCode(pairingCode.trim()) },
                            enabled  = pairingCode.length == 6 && pairingState !is PairingUiState.Claiming,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // While claiming, a small spinner sits before the label inside the
                            // disabled button.
                            if (pairingState is PairingUiState.Claiming) {
                                CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp)
                                Spacer(Modifier.width(8.dp))
                            }
                            Text("Claim Code")
                        }

                        when (val prs = pairingState) {
                            is PairingUiState.Success ->
                                Text(
                                    "Paired with ${prs.deviceName}!",
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            // DeviceInactive is matched by equality rather than with is, unlike
                            // the other branches.
                            PairingUiState.DeviceInactive ->
                                Text(
                                    "That device is offline. Make sure it's on Wi-Fi and try again.",
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            is PairingUiState.Error ->
                                Text(prs.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                            else -> {}
                        }
                    }
                }
            }

            // ── Paired devices section ─────────────────────────────────
            if (pairedDevices.isNotEmpty()) {
                item {
                    Text(
                        "Paired Devices",
                        style    = MaterialTheme.typography.labelMedium,
                        color    = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 4.dp),
                    )
                }

                // Keys tie each row to its peerDeviceId so rows keep their identity when the list
                // changes; LazyColumn rejects duplicate keys, so ids must be unique within the
                // list.
                items(pairedDevices, key = { it.peerDeviceId }) { device ->
                    val status = sessionStates[device.peerDeviceId] ?: PeerConnectionState.DISCONNECTED
                    PairedDeviceRow(
                        device       = device,
                        state        = status,
                        onConnect    = { manager.connectToDevice(device.peerDeviceId) },
                        onDisconnect = { manager.disconnectFromDevice(device.peerDeviceId) },
                        onUnpair     = { manager.unpairDevice(device.peerDeviceId) },
                    )
                }
            }
        }
    }

    // Password re-entry confirmation before adminSetSharing(enabled = true).
    if (showActivateSharingDialog) {
        // Remembered inside the if, so the typed password is dropped when the dialog closes and
        // the field starts empty each time it opens.
        var confirmPassword by remember { mutableStateOf("") }
        // The dialog closes as soon as adminSetSharing is called; this screen does not wait for or
        // display its outcome.
        AlertDialog(
            onDismissRequest = { showActivateSharingDialog = false },
            title            = { Text("Activate Device Sharing") },
            text             = {
                Column {
                    Text("Re-enter the password for ${accountEmail ?: ""} to share this device's library:")
                    OutlinedTextField(
                        value                = confirmPassword,
                        onValueChange        = { confirmPassword = it },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine           = true,
                        modifier             = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                }
            },
            confirmButton    = {
                Button(
                    onClick  = {
                        manager.adminSetSharing(accountEmail ?: "", confirmPassword, enabled = true)
                        showActivateSharingDialog = false
                    },
                    enabled  = confirmPassword.isNotEmpty(),
                ) { Text("Confirm") }
            },
            dismissButton    = {
                TextButton(onClick = { showActivateSharingDialog = false }) { Text("Cancel") }
            },
        )
    }
}

/**
 * One paired device: a coloured dot with its connection state, then Connect or Disconnect, plus
 * Unpair.
 */
@Composable
private fun PairedDeviceRow(
    device:       PairedDeviceEntity,
    state:        PeerConnectionState,
    onConnect:    () -> Unit,
    onDisconnect: () -> Unit,
    onUnpair:     () -> Unit,
) {
    // Exhaustive with no else branch, so a new PeerConnectionState value will not compile until it
    // gets a colour and label here.
    val stateColor = when (state) {
        // A fixed green, not a theme colour, so it stays the same in light and dark schemes.
        PeerConnectionState.CONNECTED    -> Color(0xFF4CAF50)
        PeerConnectionState.CONNECTING   -> MaterialTheme.colorScheme.tertiary
        PeerConnectionState.FAILED       -> MaterialTheme.colorScheme.error
        PeerConnectionState.DISCONNECTED -> MaterialTheme.colorScheme.outline
    }
    val stateLabel = when (state) {
        PeerConnectionState.CONNECTED    -> "Connected"
        PeerConnectionState.CONNECTING   -> "Connecting\u2026"
        // The row itself is not clickable. Retry is the Connect button, which FAILED also shows.
        PeerConnectionState.FAILED       -> "Failed \u2014 tap to retry"
        PeerConnectionState.DISCONNECTED -> "Disconnected"
    }

    ListItem(
        headlineContent   = { Text(device.peerDeviceName) },
        supportingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // No content description, because the label next to it already states the
                // connection state.
                Icon(
                    Icons.Default.Circle,
                    contentDescription = null,
                    modifier           = Modifier.padding(end = 4.dp).then(Modifier),
                    tint               = stateColor,
                )
                Text(stateLabel, style = MaterialTheme.typography.bodySmall)
            }
        },
        trailingContent   = {
            Row {
                // Connect is offered only when there is no live or pending session.
                if (state == PeerConnectionState.DISCONNECTED || state == PeerConnectionState.FAILED) {
                    OutlinedButton(
                        onClick  = onConnect,
                        modifier = Modifier.padding(end = 4.dp),
                    ) { Text("Connect") }
                } else {
                    // Also shown while CONNECTING, so a pending attempt can be cancelled as well
                    // as a live session.
                    IconButton(onClick = onDisconnect) {
                        Icon(Icons.Default.Close, contentDescription = "Disconnect")
                    }
                }
                // Unpair is offered in every state and calls onUnpair directly, with no
                // confirmation.
                IconButton(onClick = onUnpair) {
                    Icon(Icons.Default.Delete, contentDescription = "Unpair")
                }
            }
        },
    )
    // Each row ends with its own divider, including the last.
    HorizontalDivider()
}
