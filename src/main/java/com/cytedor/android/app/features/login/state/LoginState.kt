/*
 * Login screen states; only Success carries data, the UserResult of the signed-in user.
 */
package com.cytedor.android.app.features.login.state

import com.cytedor.android.app.features.login.data.models.UserResult

sealed interface LoginState {
    object Idle: LoginState
    object Loading: LoginState
    data class Success(val data: UserResult): LoginState
    data class Error(val message: String): LoginState
}
