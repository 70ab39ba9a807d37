/*
 * Supplies WebViewFragment with UriConstants' auth key address and the header title "Auth Key" for
 * this screen.
 */
package com.cytedor.android.app.features.dashboard.webview

import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.utils.UriConstants

class AuthKeyWebFragment : WebViewFragment() {
    override fun webViewUrl(): String = UriConstants.AUTH_KEY_URL

    override fun title(): String = "Auth Key"
}
