/*
 * Supplies WebViewFragment with UriConstants' shopping cart address and the header title "Cart".
 */
package com.cytedor.android.app.features.dashboard.webview

import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.utils.UriConstants

class CartWebFragment : WebViewFragment() {
    override fun webViewUrl(): String = UriConstants.CART_URL

    override fun title(): String = "Cart"
}
