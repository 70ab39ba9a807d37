/*
 * Runs each reset request in viewModelScope, so it is cancelled with the view model, and publishes
 * Loading, then Success or Error, through a read-only StateFlow that starts at Idle.
 */
package com.cytedor.android.app.features.login.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cytedor.android.app.features.login.data.models.ResetPasswordData
import com.cytedor.android.app.features.login.data.repository.AuthRepository
import com.cytedor.android.app.features.login.state.ResetPasswordState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Sends the new password with the reset token and reports the outcome through
 * resetPasswordState.
 */
class ResetPasswordViewModel(private val repository: AuthRepository = AuthRepository()) : ViewModel() {

    /**
     * Only this class writes the mutable flow; collectors get the read-only view from asStateFlow.
     */
    private val _resetPasswordState = MutableStateFlow<ResetPasswordState>(ResetPasswordState.Idle)
    val resetPasswordState = _resetPasswordState.asStateFlow()

    fun postRequest(data: ResetPasswordData) {
        viewModelScope.launch {
            // Set before the call so collectors see Loading while the request suspends.
            _resetPasswordState.value = ResetPasswordState.Loading
            try {
                val response = repository.resetPassword(data)
                // On a non-2xx status Retrofit leaves body() null, so !! throws and the catch
                // reports it as Error.
                val body = response.body()!!
                if (body.message == "success") {
                    _resetPasswordState.value = ResetPasswordState.Success
                } else {
                    _resetPasswordState.value = ResetPasswordState.Error(body.message)
                }
            } catch (e: Exception) {
                _resetPasswordState.value = ResetPasswordState.Error(e.message.toString())
            }
        }
    }
}
