package com.cytedor.android.app.features.login.data.models

data class ResetPasswordData(
    val email: String,
    val password: String,
    val confirmPassword: String,
    val token: String
)
