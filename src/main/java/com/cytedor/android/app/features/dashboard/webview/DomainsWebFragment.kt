/*
 * Supplies WebViewFragment with UriConstants' domains address and the header title "Domains" for
 * this screen.
 */
package com.cytedor.android.app.features.dashboard.webview

import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.utils.UriConstants

class DomainsWebFragment : WebViewFragment() {
    override fun webViewUrl(): String = UriConstants.DOMAINS_URL

    override fun title(): String = "Domains"
}
