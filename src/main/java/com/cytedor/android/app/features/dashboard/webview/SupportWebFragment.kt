/*
 * Supplies WebViewFragment with UriConstants' support address and the header title "Support" for
 * this screen.
 */
package com.cytedor.android.app.features.dashboard.webview

import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.utils.UriConstants

class SupportWebFragment : WebViewFragment() {
    override fun webViewUrl(): String = UriConstants.SUPPORT_URL

    override fun title(): String = "Support"
}
