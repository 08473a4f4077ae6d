/*
 * Represents the account-login flow's UI states, from Idle through Waiting to an outcome or an
 * error message.
 */
package com.quatavex.sgmusiclibrary.remote

sealed class AccountLoginUiState {
    object Idle : AccountLoginUiState()
    object Waiting : AccountLoginUiState()
    object Confirmed : AccountLoginUiState()
    object Declined : AccountLoginUiState()
    object Expired : AccountLoginUiState()
    data class Error(val message: String) : AccountLoginUiState()
}
