/*
 * Forwards each login-screen request to WebViewAuthAPI and returns the Retrofit Response
 * untouched, so HTTP status, error bodies and thrown exceptions are left to the caller. Login,
 * Google login and registration return a UserResult payload, while the password-reset calls use
 * WebViewResult<Any>.
 */
package com.cytedor.android.app.features.login.data.repository

import com.cytedor.android.app.features.login.data.api.WebViewAuthAPI
import com.cytedor.android.app.features.login.data.models.ForgotPasswordData
import com.cytedor.android.app.features.login.data.models.GoogleLoginData
import com.cytedor.android.app.features.login.data.models.LoginData
import com.cytedor.android.app.features.login.data.models.RegisterData
import com.cytedor.android.app.features.login.data.models.ResetPasswordData
import com.cytedor.android.app.features.login.data.models.UserResult
import com.cytedor.android.app.features.login.data.models.WebViewResult

import retrofit2.Response

/**
 * The API defaults to WebViewAuthAPI.getAPI(), but another implementation can be passed in, for
 * example in tests.
 */
class AuthRepository(private val api: WebViewAuthAPI = WebViewAuthAPI.getAPI()) {
    suspend fun login(data: LoginData): Response<WebViewResult<UserResult>> {
        return api.attemptLogin(data.email, data.password)
    }

    suspend fun googleLogin(data: GoogleLoginData): Response<WebViewResult<UserResult>> {
        return api.attemptGoogleLogin(data.email, data.displayName, data.id)
    }

    suspend fun register(data: RegisterData): Response<WebViewResult<UserResult>> {
        // Arguments go by position, so this order must match attemptRegister's parameters, not
        // RegisterData's field order.
        return api.attemptRegister(
            data.username,
            data.password,
            data.email,
            data.confirmPassword
        )
    }

    suspend fun forgotPassword(data: ForgotPasswordData): Response<WebViewResult<Any>> {
        return api.forgotPassword(data.email)
    }

    suspend fun resetPassword(data: ResetPasswordData): Response<WebViewResult<Any>> {
        // Unlike the other calls, the whole ResetPasswordData object is handed on rather than
        // unpacked.
        return api.resetPassword(data)
    }

    suspend fun checkResetToken(token: String, email: String): Response<WebViewResult<Any>> {
        return api.checkResetToken(token, email)
    }
}
