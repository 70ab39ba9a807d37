/*
 * Supplies WebViewFragment with UriConstants' message log address and the header title "Message
 * Log".
 */
package com.cytedor.android.app.features.dashboard.webview

import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.utils.UriConstants

class MessageLogWebFragment : WebViewFragment() {
    override fun webViewUrl(): String = UriConstants.MESSAGE_LOG_URL

    override fun title(): String = "Message Log"
}
