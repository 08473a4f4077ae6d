package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quatavex.sgmusiclibrary.remote.AccountLoginUiState
import com.quatavex.sgmusiclibrary.remote.PairingUiState
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager

/** The "Add Device" card: a desktop's pairing code, sent with startPairing, and the outcome. */
@Composable
fun RemoteDevicesHeaderItem(
    remoteDeviceManager: RemoteDeviceManager,
    code: MutableState<String>,
    pairingState: State<PairingUiState>,
) {
    val pairingCode = code.value
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        shape    = MaterialTheme.shapes.large,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Add Device", style = MaterialTheme.typography.titleSmall)

                        // Input is upper-cased on every keystroke. Length is not capped here, so
                        // anything other than exactly 6 characters leaves Pair disabled.
                        OutlinedTextField(
                            value         = pairingCode,
                            onValueChange = { code.value = it.uppercase() },
                            label         = { Text("6-character pairing code") },
                            singleLine    = true,
                            modifier      = Modifier.fillMaxWidth(),
                        )

                        // Disabled while Waiting so the same code is not submitted twice.
                        Button(
                            onClick  = { remoteDeviceManager.startPairing(pairingCode.trim()) },
                            enabled  = pairingCode.length == 6 && pairingState.value !is PairingUiState.Waiting,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // While waiting, a small spinner sits before the label inside the
                            // disabled button.
                            if (pairingState.value is PairingUiState.Waiting) {
                                CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp)
                                Spacer(Modifier.width(8.dp))
                            }
                            Text("Pair")
                        }

                        when (val prs = pairingState.value) {
                            is PairingUiState.Success ->
                                Text(
                                    "Paired with ${prs.deviceName}!",
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            is PairingUiState.Error ->
                                Text(prs.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                            else -> {}
                        }
                        if (pairingState.value is PairingUiState.Success || pairingState.value is PairingUiState.Error) {
                            TextButton(onClick = remoteDeviceManager::dismissPairingResult) { Text("Dismiss") }
                        }
        }
    }
}

@Composable
fun PairedDevicesHeader() {
                    Text(
                        "Paired Devices",
                        style    = MaterialTheme.typography.labelMedium,
                        color    = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 4.dp),
                    )
}

/** The account section's Log In label, with a spinner while the owner decides. */
@Composable
fun AccountLoginButtonContent(accountLoginState: State<AccountLoginUiState>) {
    if (accountLoginState.value is AccountLoginUiState.Waiting) {
        CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    Text("Log In")
}
