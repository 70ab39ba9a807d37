/*
 * States of the reset-password flow, from Idle through Loading to Success or Error.
 */
package com.cytedor.android.app.features.login.state

sealed interface ResetPasswordState {
    object Idle: ResetPasswordState
    object Loading: ResetPasswordState
    object Success: ResetPasswordState
    data class Error(val message: String): ResetPasswordState

}
