/*
 * Checks a password-reset token against an email through AuthRepository and publishes the outcome
 * as a CheckPasswordState that the UI observes through checkTokenState. Each checkToken call
 * launches a coroutine in viewModelScope, so the work is cancelled with the ViewModel. The call
 * moves the state from Loading to either Success or Error.
 */
package com.cytedor.android.app.features.login.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.cytedor.android.app.features.login.data.models.WebViewResult
import com.cytedor.android.app.features.login.data.repository.AuthRepository
import com.cytedor.android.app.features.login.state.CheckPasswordState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CheckTokenViewModel(private val repository: AuthRepository = AuthRepository()) : ViewModel() {
    
    private val _checkTokenState = MutableStateFlow<CheckPasswordState>(CheckPasswordState.Idle)
    val checkTokenState = _checkTokenState.asStateFlow()

    fun checkToken(token: String, email: String) {
        viewModelScope.launch {
            _checkTokenState.value = CheckPasswordState.Loading
            try {
                val response = repository.checkResetToken(token, email)
                val body = response.body()
                // Success depends only on the status code being 200 or 201, and the body is not
                // read in that case.
                when (response.code()) {
                    200, 201 -> {
                        _checkTokenState.value = CheckPasswordState.Success
                    }
                    else -> {
                        // A refused token comes with an error status, whose message is in the
                        // error body.
                        val error = body ?: Gson().fromJson(response.errorBody()!!.charStream(), WebViewResult::class.java)
                        _checkTokenState.value = CheckPasswordState.Error(error.message)
                    }
                }
            } catch (e: Exception) {
                // Catches network failures and a missing error body. A null exception message
                // becomes the text "null" here.
                _checkTokenState.value = CheckPasswordState.Error(e.message.toString())
            }
        }
    }
}
