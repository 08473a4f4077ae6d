/*
 * Shows the Remote Mode screen from the state of a RemoteDeviceManager. The screen collects
 * several manager flows into lifecycle-aware Compose state and keeps the text inputs and the
 * dialog flag in remembered local state. It passes all of these State holders to
 * RemoteDevicesScreenContent, and the value that returns is invoked with the Scaffold padding to
 * draw the body. When the flag is set, a dialog asks for the password again and gets its confirm
 * button from RemoteDevicesActivateButton. PairedDeviceRow draws one device with a coloured status
 * dot, a label and actions chosen from its PeerConnectionState.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import com.quatavex.sgmusiclibrary.remote.PeerConnectionState
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager

// Account, pairing, device management and session control UI for Remote Mode.
@Composable
fun RemoteDevicesScreen(
    manager:  RemoteDeviceManager,
    onBack:   () -> Unit,
    modifier: Modifier = Modifier,
) {
    // pairedDevices and accountEmail need an initialValue because they are plain flows; the other
    // three are collected from StateFlows and start from their current value. Collection pauses
    // while the lifecycle is below STARTED.
    val pairedDevices  = manager.pairedDevices.collectAsStateWithLifecycle(initialValue = emptyList())
    val sessionStates  = manager.sessionStates.collectAsStateWithLifecycle()
    val pairingState   = manager.pairingState.collectAsStateWithLifecycle()
    val accountState   = manager.accountLoginState.collectAsStateWithLifecycle()
    val accountEmail   = manager.accountEmail.collectAsStateWithLifecycle(initialValue = null)

    // These are kept with remember, not rememberSaveable, so typed text survives recomposition but
    // is lost if the activity is recreated.
    val pairingCode     = remember { mutableStateOf("") }
    val emailInput      = remember { mutableStateOf("") }
    val passwordInput   = remember { mutableStateOf("") }
    // Gates "Activate Sharing" behind a password re-entry confirmation.
    val showActivateSharingDialog = remember { mutableStateOf(false) }
    // This is rebuilt on every recomposition and takes the State holders rather than their values,
    // so the body reads the current values itself.
    val content = RemoteDevicesScreenContent(
        pairingState, manager, accountState, accountEmail, pairedDevices, sessionStates,
        pairingCode, emailInput, passwordInput, showActivateSharingDialog,
    )

    Scaffold(
        modifier = modifier,
        topBar   = {
            TopAppBar(
                title          = { Text("Connected Devices") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") } },
            )
        },
    ) { paddingValues -> content(paddingValues) }

    // Password re-entry confirmation before the login with role "host".
    if (showActivateSharingDialog.value) {
        // Because this is remembered inside the if block, it leaves composition when the dialog
        // closes, so the field starts empty each time the dialog reopens.
        val confirmPassword = remember { mutableStateOf("") }
        // The dialog closes as soon as the login is sent; its outcome shows in the account section.
        AlertDialog(
            onDismissRequest = { showActivateSharingDialog.value = false },
            title            = { Text("Activate Device Sharing") },
            text             = {
                Column {
                    // With no account email yet, the prompt shows an empty name instead of "null".
                    Text("Re-enter the password for ${accountEmail.value ?: ""} to share this device's library:")
                    OutlinedTextField(
                        value                = confirmPassword.value,
                        onValueChange        = { confirmPassword.value = it },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine           = true,
                        modifier             = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                }
            },
            confirmButton    = {
                remember(accountEmail, confirmPassword) {
                    // The remember keys are the State holders, not their values, and they keep
                    // their identity while the screen stays composed. Typing a password therefore
                    // does not rebuild the cached value, which is invoked in place.
                    RemoteDevicesActivateButton(accountEmail, manager, confirmPassword, showActivateSharingDialog)
                }()
            },
            dismissButton    = {
                TextButton(onClick = { showActivateSharingDialog.value = false }) { Text("Cancel") }
            },
        )
    }
}

@Composable
internal fun PairedDeviceRow(
    device:       PairedDeviceEntity,
    state:        PeerConnectionState,
    onConnect:    () -> Unit,
    onDisconnect: () -> Unit,
    onUnpair:     () -> Unit,
) {
    // The when has no else, so adding a PeerConnectionState constant will not compile until it is
    // handled here and in the label below. Only CONNECTED uses a fixed colour; the others follow
    // the theme.
    val stateColor = when (state) {
        PeerConnectionState.CONNECTED    -> Color(0xFF4CAF50)
        PeerConnectionState.CONNECTING   -> MaterialTheme.colorScheme.tertiary
        PeerConnectionState.FAILED       -> MaterialTheme.colorScheme.error
        PeerConnectionState.DISCONNECTED -> MaterialTheme.colorScheme.outline
    }
    val stateLabel = when (state) {
        PeerConnectionState.CONNECTED    -> "Connected"
        PeerConnectionState.CONNECTING   -> "Connecting\u2026"
        PeerConnectionState.FAILED       -> "Failed \u2014 tap to retry"
        PeerConnectionState.DISCONNECTED -> "Disconnected"
    }

    ListItem(
        headlineContent   = { Text(device.displayName) },
        supportingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot has no content description because the label beside it already states
                // the connection state.
                Icon(
                    Icons.Default.Circle,
                    contentDescription = null,
                    modifier           = Modifier.padding(end = 4.dp),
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
                    // CONNECTED and CONNECTING both land here, so a connection still in progress
                    // is ended through onDisconnect.
                    IconButton(onClick = onDisconnect) {
                        Icon(Icons.Default.Close, contentDescription = "Disconnect")
                    }
                }
                // Unpair is offered in every state, including while a session is live.
                IconButton(onClick = onUnpair) {
                    Icon(Icons.Default.Delete, contentDescription = "Unpair")
                }
            }
        },
    )
    // A divider follows every row, including the last one.
    HorizontalDivider()
}
