/*
 * Registers a new account through AuthRepository and exposes Idle, Loading, Success or Error as
 * registerState. Success carries no data, so the UI only learns that the server answered with the
 * message "success".
 */
package com.cytedor.android.app.features.login.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cytedor.android.app.features.login.data.models.RegisterData
import com.cytedor.android.app.features.login.data.repository.AuthRepository
import com.cytedor.android.app.features.login.state.RegisterState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RegisterViewModel(private val repository: AuthRepository = AuthRepository()) : ViewModel() {
    
    private val _registerState = MutableStateFlow<RegisterState>(RegisterState.Idle)
    val registerState = _registerState.asStateFlow()

    fun register(data: RegisterData) {
        viewModelScope.launch {
            _registerState.value = RegisterState.Loading
            try {
                val response = repository.register(data)
                // A null body throws here instead of being treated as a failed registration
                // message.
                val body = response.body()!!
                if (body.message == "success") {
                    _registerState.value = RegisterState.Success
                } else {
                    _registerState.value = RegisterState.Error(body.message)
                }
            } catch (e: Exception) {
                // Both a missing body and a failed call land here. Without an exception message,
                // the error text is empty.
                _registerState.value = RegisterState.Error(e.message?:"")
            }
        }
    }
}
