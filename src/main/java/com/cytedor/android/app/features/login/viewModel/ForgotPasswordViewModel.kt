/*
 * Sends a forgot-password request for an email through AuthRepository. The outcome is reported as
 * Idle, Loading, Success or Error through forgotPasswordState, a read-only view of the private
 * flow.
 */
package com.cytedor.android.app.features.login.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cytedor.android.app.features.login.data.models.ForgotPasswordData
import com.cytedor.android.app.features.login.data.repository.AuthRepository
import com.cytedor.android.app.features.login.state.ForgotPasswordState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ForgotPasswordViewModel(private val repository: AuthRepository = AuthRepository()) : ViewModel() {
    
    private val _forgotPasswordState = MutableStateFlow<ForgotPasswordState>(ForgotPasswordState.Idle)
    val forgotPasswordState = _forgotPasswordState.asStateFlow()

    fun postRequest(email: String) {
        viewModelScope.launch {
            _forgotPasswordState.value = ForgotPasswordState.Loading
            val data = ForgotPasswordData(
                email = email
            )
            try {
                val response = repository.forgotPassword(data)
                // A missing body throws here and ends in the catch below as Error, so a response
                // without a body never reaches the message check.
                val body = response.body()!!
                // Only the exact text "success" counts, and any other message is passed to the UI
                // as the error text.
                if (body.message == "success") {
                    _forgotPasswordState.value = ForgotPasswordState.Success
                } else {
                    _forgotPasswordState.value = ForgotPasswordState.Error(body.message)
                }
            } catch (e: Exception) {
                _forgotPasswordState.value = ForgotPasswordState.Error(e.message.toString())
            }
        }
    }
}
