/*
 * Supplies WebViewFragment with UriConstants' device address and the header title "Devices".
 */
package com.cytedor.android.app.features.dashboard.webview

import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.utils.UriConstants

class DeviceWebFragment : WebViewFragment() {
    override fun webViewUrl(): String = UriConstants.DEVICE_URL

    override fun title(): String = "Devices"
}
