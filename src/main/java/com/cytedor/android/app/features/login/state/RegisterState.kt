/*
 * Registration screen states; Success carries no data and Error carries a message.
 */
package com.cytedor.android.app.features.login.state

sealed interface RegisterState {
    object Idle: RegisterState
    object Loading: RegisterState
    object Success: RegisterState
    data class Error(val message: String): RegisterState

}
