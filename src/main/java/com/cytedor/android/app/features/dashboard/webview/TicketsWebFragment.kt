/*
 * Supplies WebViewFragment with UriConstants' tickets address and the header title "Tickets" for
 * this screen.
 */
package com.cytedor.android.app.features.dashboard.webview

import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.utils.UriConstants

class TicketsWebFragment : WebViewFragment() {
    override fun webViewUrl(): String = UriConstants.TICKETS_URL

    override fun title(): String = "Tickets"
}
