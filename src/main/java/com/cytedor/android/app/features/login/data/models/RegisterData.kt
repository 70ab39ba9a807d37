package com.cytedor.android.app.features.login.data.models

data class RegisterData(
    val username: String,
    val email: String,
    val password: String,
    val confirmPassword: String
)
