/*
 * UI states of the forgot-password request, with Error carrying a displayable message.
 */
package com.cytedor.android.app.features.login.state

sealed interface ForgotPasswordState {
    object Idle: ForgotPasswordState
    object Loading: ForgotPasswordState
    object Success: ForgotPasswordState
    data class Error(val message: String): ForgotPasswordState
}
