/*
 * Supplies WebViewFragment with the portal's dashboard address and the header title "Dashboard"
 * for this screen.
 */
package com.cytedor.android.app.features.dashboard.webview

import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.utils.UriConstants

class DashboardWebFragment : WebViewFragment() {
    override fun webViewUrl(): String = UriConstants.DASHBOARD_URL

    override fun title(): String = "Dashboard"
}
