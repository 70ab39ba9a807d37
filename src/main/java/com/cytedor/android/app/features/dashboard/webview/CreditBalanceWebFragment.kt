/*
 * Supplies WebViewFragment with the credit balance address, titled "Add Funds" rather than after
 * the address.
 */
package com.cytedor.android.app.features.dashboard.webview

import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.utils.UriConstants

class CreditBalanceWebFragment : WebViewFragment() {
    override fun webViewUrl(): String = UriConstants.CREDIT_BALANCE_URL

    override fun title(): String = "Add Funds"
}
