package com.cytedor.android.app.features.login.data.models

data class GoogleLoginData(
    val email: String,
    val displayName: String,
    val id: String
)
