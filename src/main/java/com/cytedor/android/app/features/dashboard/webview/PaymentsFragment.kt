/*
 * Supplies WebViewFragment with UriConstants' payments address and the header title "Payments" for
 * this screen.
 */
package com.cytedor.android.app.features.dashboard.webview

import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.utils.UriConstants

class PaymentsFragment : WebViewFragment() {
    override fun webViewUrl(): String = UriConstants.PAYMENTS_URL

    override fun title(): String = "Payments"
}
