/*
 * Supplies WebViewFragment with UriConstants' new order address and the header title "New Order".
 */
package com.cytedor.android.app.features.dashboard.webview

import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.utils.UriConstants

class NewOrderWebFragment : WebViewFragment() {
    override fun webViewUrl(): String = UriConstants.NEW_ORDER_URL

    override fun title(): String = "New Order"
}
