package com.cytedor.android.app.features.login.data.models

data class ForgotPasswordData(
    val email: String
)
