/*
 * Supplies WebViewFragment with UriConstants' profile address and the header title "Profile" for
 * this screen.
 */
package com.cytedor.android.app.features.dashboard.webview

import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.utils.UriConstants

class ProfileWebFragment : WebViewFragment() {
    override fun webViewUrl(): String = UriConstants.PROFILE_URL

    override fun title(): String = "Profile"
}
