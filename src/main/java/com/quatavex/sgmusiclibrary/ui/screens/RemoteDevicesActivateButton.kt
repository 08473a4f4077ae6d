/*
 * Renders the confirm button of the activate-sharing dialog. On click it reads the signed-in
 * account email and the typed confirmation password. When both are present, it calls
 * loginWithAccount on the remote device manager with them and "host" as the third argument, then
 * closes the dialog.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager

class RemoteDevicesActivateButton(
    private val accountEmail: State<String?>,
    private val remoteDeviceManager: RemoteDeviceManager,
    private val confirmPassword: MutableState<String>,
    private val showActivateSharingDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            val email = accountEmail.value
            if (email != null && confirmPassword.value.isNotBlank()) {
                remoteDeviceManager.loginWithAccount(
                    email,
                    confirmPassword.value,
                    "host"
                )
            }
            showActivateSharingDialog.value = false
        }) {
            ConfirmButtonLabel()
        }
    }
}
