package com.cytedor.android.app.features.login.data.models

/**
 * The portal's answer: message is "success" or an error text; data is the payload, if any.
 */
data class WebViewResult<T>(
    val message: String,
    val data: T?
)
