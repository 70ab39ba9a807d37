/*
 * Supplies WebViewFragment with UriConstants' affiliates address and the header title "Affiliates"
 * for this screen.
 */
package com.cytedor.android.app.features.dashboard.webview

import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.utils.UriConstants

class AffiliatesWebFragment : WebViewFragment() {
    override fun webViewUrl(): String = UriConstants.AFFILIATES_URL

    override fun title(): String = "Affiliates"
}
