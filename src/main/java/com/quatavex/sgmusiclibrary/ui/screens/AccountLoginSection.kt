/*
 * Renders the account sign-in block of a lazy list: two input fields bound to caller-owned state,
 * a login button that passes the credentials to RemoteDeviceManager, an optional Activate Sharing
 * button, and a status line chosen from AccountLoginUiState. The section holds no state of its
 * own. It reads the login state and account email and writes only the two inputs and the dialog
 * flag, so the caller decides when the dialog shows. Each change of accountLoginState recomposes
 * the section, switching the status text and enabling or disabling both buttons.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.quatavex.sgmusiclibrary.remote.AccountLoginUiState
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager

/** Lazy-column item for signing in with an account. */
@Composable
internal fun LazyItemScope.AccountLoginSection(
    remoteDeviceManager: RemoteDeviceManager,
    accountEmailInput: MutableState<String>,
    accountPasswordInput: MutableState<String>,
    accountLoginState: State<AccountLoginUiState>,
    accountEmail: State<String?>,
    showActivateSharingDialog: MutableState<Boolean>,
) {
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 12.dp),
    )
    Text(
        "Or Log In With Account",
        modifier = Modifier.padding(bottom = 4.dp),
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        "No code needed - the account owner confirms this device from their web dashboard.",
        modifier = Modifier.padding(bottom = 12.dp),
        style = MaterialTheme.typography.bodySmall,
    )
    OutlinedTextField(
        value = accountEmailInput.value,
        onValueChange = { accountEmailInput.value = it },
        label = { Text("Email") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
    )
    OutlinedTextField(
        value = accountPasswordInput.value,
        onValueChange = { accountPasswordInput.value = it },
        label = { Text("Password") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // Both fields must hold non-whitespace text and no approval may be pending; an email of only
    // spaces keeps the button off, and while Waiting a second request cannot be sent.
    val loginEnabled = accountEmailInput.value.isNotBlank() &&
        accountPasswordInput.value.isNotBlank() &&
        accountLoginState.value !is AccountLoginUiState.Waiting
    // The email is trimmed but the password is passed as typed, and the password field is cleared
    // right after the call so it is not kept in state; the email stays for another attempt.
    Button(
        onClick = {
            remoteDeviceManager.loginWithAccount(accountEmailInput.value.trim(), accountPasswordInput.value)
            accountPasswordInput.value = ""
        },
        enabled = loginEnabled,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        content = { AccountLoginButtonContent(accountLoginState) },
    )
    // The sharing button only appears once an account email is known, and it is also disabled
    // while approval is pending.
    if (accountEmail.value != null) {
        OutlinedButton(
            onClick = { showActivateSharingDialog.value = true },
            enabled = accountLoginState.value !is AccountLoginUiState.Waiting,
            modifier = Modifier.padding(bottom = 4.dp),
            content = { Text("Activate Sharing") },
        )
    }
    // Waiting, Confirmed, Declined and Expired are matched as single objects, while Error is
    // matched by type so its message can be read; any other state leaves the status area empty.
    when (val loginState = accountLoginState.value) {
        AccountLoginUiState.Waiting -> {
            Text(
                "Waiting for approval - confirm this device from your account's dashboard at dashboard.example.",
                modifier = Modifier.padding(bottom = 8.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        AccountLoginUiState.Confirmed -> {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(bottom = 8.dp),
            ) {
                // The icon is left without a content description because the text beside it
                // carries the meaning; the text's leading space keeps it apart from the icon.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    " Your device has been confirmed.",
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }

        // Declined, Expired and Error all use the error colour with the ambient text style, unlike
        // the bodySmall hint shown while waiting.
        AccountLoginUiState.Declined -> {
            Text(
                "The account owner declined this device.",
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(bottom = 8.dp),
                style = LocalTextStyle.current,
            )
        }

        AccountLoginUiState.Expired -> {
            Text(
                "This request expired before it was confirmed - try again.",
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(bottom = 8.dp),
                style = LocalTextStyle.current,
            )
        }

        is AccountLoginUiState.Error -> {
            val message = loginState.message
            Text(
                message,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(bottom = 8.dp),
                style = LocalTextStyle.current,
            )
        }

        else -> {}
    }
}
