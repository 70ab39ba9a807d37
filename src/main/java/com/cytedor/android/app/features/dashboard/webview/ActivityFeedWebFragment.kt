/*
 * Supplies WebViewFragment with UriConstants' activity feed address and the header title "Activity
 * Feed".
 */
package com.cytedor.android.app.features.dashboard.webview

import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.utils.UriConstants

class ActivityFeedWebFragment : WebViewFragment() {
    override fun webViewUrl(): String = UriConstants.ACTIVITY_FEED_URL

    override fun title(): String = "Activity Feed"
}
