/*
 * Supplies WebViewFragment with UriConstants' invoices address and the header title "Invoices" for
 * this screen.
 */
package com.cytedor.android.app.features.dashboard.webview

import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.utils.UriConstants

class InvoicesWebFragment : WebViewFragment() {
    override fun webViewUrl(): String = UriConstants.INVOICES_URL

    override fun title(): String = "Invoices"
}
