/*
 * Supplies WebViewFragment with the domain accounts address and the shorter header title
 * "Accounts".
 */
package com.cytedor.android.app.features.dashboard.webview

import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.utils.UriConstants

class DomainAccountFragment : WebViewFragment() {
    override fun webViewUrl(): String = UriConstants.DOMAIN_ACCOUNTS_URL

    override fun title(): String = "Accounts"
}
