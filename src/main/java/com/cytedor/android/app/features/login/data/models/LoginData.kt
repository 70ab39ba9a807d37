package com.cytedor.android.app.features.login.data.models

data class LoginData(
    val email: String,
    val password: String
)
