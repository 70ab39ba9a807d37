/*
 * Signs a user in either with credentials or with Google data through AuthRepository, and reports
 * the outcome through one shared loginState. Both methods follow the same steps: set Loading, call
 * the repository in viewModelScope, require a body, and treat the message "success" as the sign of
 * a result. Because both write the same flow, whichever coroutine finishes last decides the state
 * the UI sees.
 */
package com.cytedor.android.app.features.login.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cytedor.android.app.features.login.data.models.GoogleLoginData
import com.cytedor.android.app.features.login.data.models.LoginData
import com.cytedor.android.app.features.login.data.repository.AuthRepository
import com.cytedor.android.app.features.login.state.LoginState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel(private val repository: AuthRepository = AuthRepository()) : ViewModel() {
    
    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    val loginState = _loginState.asStateFlow()

    fun login(data: LoginData) {
        viewModelScope.launch {
            _loginState.value = LoginState.Loading
            try {
                val response = repository.login(data)
                // A null body throws here, and the catch below turns it into Error.
                val body = response.body()!!
                if (body.message == "success") {
                    // If data holds another type, reading it as UserResult throws, and the catch
                    // below turns that into Error.
                    val result = body.data!!
                    _loginState.value = LoginState.Success(result)
                } else {
                    _loginState.value = LoginState.Error(body.message)
                }
            } catch (e: Exception) {
                // An exception without a message yields an empty error string rather than "null".
                _loginState.value = LoginState.Error(e.message?:"")
            }
        }
    }

    fun googleLogin(data: GoogleLoginData) {
        viewModelScope.launch {
            _loginState.value = LoginState.Loading
            try {
                val response = repository.googleLogin(data)
                val body = response.body()!!
                if (body.message == "success") {
                    // A "success" message with null data also throws and ends as Error.
                    val result = body.data!!
                    _loginState.value = LoginState.Success(result)
                } else {
                    _loginState.value = LoginState.Error(body.message)
                }
            } catch (e: Exception) {
                _loginState.value = LoginState.Error(e.message?:"")
            }
        }
    }
}
