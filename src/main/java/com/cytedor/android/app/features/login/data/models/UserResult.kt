package com.cytedor.android.app.features.login.data.models

data class UserResult(
    val email: String,
    val name: String,
    val password: String,
    val avatar: String?
)
