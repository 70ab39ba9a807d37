/*
 * Hosts a single WebView that loads a page on the client portal, chosen by subclasses through
 * webViewUrl() and title(). initialize() first builds a login query string from the stored user
 * token, then picks the page to load and wires the view and chrome clients. The query string is
 * kept in urlParameter and reused when matching URLs and opening payment links. As the page
 * changes, a URL listener either hands payment pages to an external browser or, after a short
 * delay, updates the premium, menu and back icons. The back icon and onBackPressed both step
 * through the WebView history before leaving the screen.
 */
package com.cytedor.android.app.core

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.cytedor.android.app.R
import com.cytedor.android.app.features.dashboard.DashboardActivity
import com.cytedor.android.app.features.dashboard.webview.CartWebFragment
import com.cytedor.android.app.features.login.data.repository.TokenRepository
import com.cytedor.android.app.utils.MyWebChromeClient
import com.cytedor.android.app.utils.MyWebViewClient
import java.util.Random

abstract class WebViewFragment : AiBuilderFragment(), View.OnClickListener, IOnBackPressed {
    private lateinit var _webChromeClient: MyWebChromeClient
    private lateinit var cartWebFragment: CartWebFragment
    private lateinit var tokenRepository: TokenRepository
    /**
     * Stays empty until initialize() builds it once; later URL matching depends on the same random
     * characters being reused.
     */
    private var urlParameter = ""
    /**
     * Holds the last payment URL opened in the browser.
     */
    private var invoiceUrl = ""
    val webChromeClient: MyWebChromeClient
        get() = _webChromeClient

    protected abstract fun webViewUrl(): String
    protected abstract fun title(): String
    override fun setLayoutView() = R.layout.fragment_web_view

    override fun initialize(savedInstanceState: Bundle?) {

        // An "id" argument takes priority over the subclass URL and loads that invoice instead.
        val invoiceId = arguments?.getString("id")
        activity?.let {
            cartWebFragment = CartWebFragment()
            tokenRepository = TokenRepository(it)
            val userToken = tokenRepository.getUserToken()

            // Building the parameter only when empty keeps it fixed for this instance, so the
            // clientsUrl built in toggleBackButton still matches the URL that was loaded. A
            // missing token or email throws NullPointerException here.
            if (urlParameter == ""){
                val email = processInput(userToken?.email!!)
                val password = processInput(userToken.password)
                urlParameter = "?t=$email&i=$password"
            }


            // Only the "clients" page gets the login parameter appended. For example, "clients"
            // becomes "clients?t=...&i=..." while any other base URL is loaded as is.
            val modifiedWebViewUrl = webViewUrl().let { baseUrl ->
                if (baseUrl == "clients") {
                    "$baseUrl$urlParameter"
                } else {
                    baseUrl
                }
            }
            // For an id of "42", this gives "invoices/view/42" followed by the login parameter.
            val finalWebViewUrl = invoiceId?.let { id ->
                "invoices/view/$id$urlParameter"
            } ?: modifiedWebViewUrl

            val myWebView = requireView().findViewById<WebView>(R.id.web_view_fragment)
            val webViewClient = MyWebViewClient(
                it,
                "https://client-portal.example/" + finalWebViewUrl,
                myWebView,
                requireView().findViewById(R.id.tc_web_view_fragment_progress_indicator)
            )

            webViewClient.onUrlChangesListener { newUrl ->
                if (newUrl.contains("razorpay/pay/")) {
                    invoiceUrl = newUrl
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("$newUrl$urlParameter"))
                    startActivity(browserIntent)
                } else {
                    // The icon updates run 200 ms later on the main thread. By then the view may
                    // be gone, which is why both helpers catch exceptions.
                    Handler(Looper.getMainLooper()).postDelayed({
                        hideSubscription(newUrl)
                        toggleBackButton(newUrl)
                    }, LISTENER_DELAY)
                }
            }
            myWebView.webViewClient = webViewClient
            _webChromeClient = MyWebChromeClient(it)
            myWebView.webChromeClient = _webChromeClient
            requireView().findViewById<AppCompatTextView>(R.id.group_chat_title).text = title()
            requireView().findViewById<WebView>(R.id.web_view_fragment).setBackgroundColor(Color.TRANSPARENT);
            initializeClickListener()
            // Hides the premium icon right away when the fragment itself shows the cart, without
            // waiting for the first URL change.
            hidePremium()
        }
    }

    /**
     * Shows the premium icon on every page except those whose URL contains "cart/shopping_cart".
     * Exceptions such as requireView() failing after the view is destroyed are printed and
     * ignored.
     */
    private fun hideSubscription(url: String) {

        try {
            if (url.contains("cart/shopping_cart") ) {
                requireView().findViewById<ImageView>(R.id.iv_go_premium).visibility = View.INVISIBLE
            } else {
                requireView().findViewById<ImageView>(R.id.iv_go_premium).visibility = View.VISIBLE
            }
        }catch (e: Exception) {
            println(e)
        }

    }

    /**
     * The menu icon is shown only on the exact clients URL, including the same login parameter.
     * Any other URL swaps it for the back icon.
     */
    private fun toggleBackButton(url: String){
        activity?.let {
            tokenRepository = TokenRepository(it)
            tokenRepository.getUserToken()
             val clientsUrl = "https://client-portal.example/clients" + urlParameter

            try {

                if (url != clientsUrl) {
                    requireView().findViewById<AppCompatImageView>(R.id.iv_menu).visibility = View.GONE
                    requireView().findViewById<AppCompatImageView>(R.id.iv_back).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<AppCompatImageView>(R.id.iv_menu).visibility = View.VISIBLE
                    requireView().findViewById<AppCompatImageView>(R.id.iv_back).visibility = View.GONE
                }
            } catch (e: Exception) {
                println(e)
            }


        }
    }

    private fun hidePremium(){
        if (webViewUrl() == "cart/shopping_cart")
            requireView().findViewById<ImageView>(R.id.iv_go_premium).visibility = View.INVISIBLE
    }
    /**
     * Routes all three icon taps through onClick() below.
     */
    private fun initializeClickListener(){
        requireView().findViewById<ImageView>(R.id.iv_go_premium).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.iv_menu).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when(view?.id) {

            R.id.iv_menu -> {
                (activity as DashboardActivity?)?.let { dashboardActivity ->
                    val drawerLayout = dashboardActivity.drawerLayout
                    // Toggles the left drawer, so the same icon both opens and closes it.
                    if (drawerLayout.isOpen) {
                        drawerLayout.closeDrawer(Gravity.LEFT)
                    } else {
                        drawerLayout.openDrawer(Gravity.LEFT)
                    }
                }
            }

            R.id.iv_go_premium -> {
                // Swaps the whole fragment container to the cart screen, created once in
                // initialize().
                parentFragmentManager.beginTransaction().replace(
                    R.id.fragment_container, cartWebFragment, cartWebFragment::class.simpleName
                ).commit()
            }

            R.id.iv_back -> {
                // Steps back in the WebView history when possible. Once the first page is reached
                // again, the menu icon comes back. With no history at all, it asks the dashboard
                // to go back instead.
                if (requireView().findViewById<WebView>(R.id.web_view_fragment).canGoBack()) {
                    requireView().findViewById<WebView>(R.id.web_view_fragment).goBack()

                    if (!requireView().findViewById<WebView>(R.id.web_view_fragment).canGoBack()) {
                        requireView().findViewById<AppCompatImageView>(R.id.iv_menu).visibility = View.VISIBLE
                        requireView().findViewById<AppCompatImageView>(R.id.iv_back).visibility = View.GONE
                    }

                } else {
                    (activity as DashboardActivity).back()
                }
            }

        }

    }

    /**
     * Returns false after stepping back, or if any exception occurs. Returns true only when the
     * WebView has nothing to go back to.
     */
    override fun onBackPressed(): Boolean =
        try {
            if (requireView().findViewById<WebView>(R.id.web_view_fragment).canGoBack()) {
                requireView().findViewById<WebView>(R.id.web_view_fragment).goBack()

                if (!requireView().findViewById<WebView>(R.id.web_view_fragment).canGoBack()) {
                    requireView().findViewById<AppCompatImageView>(R.id.iv_menu).visibility =
                        View.VISIBLE
                    requireView().findViewById<AppCompatImageView>(R.id.iv_back).visibility =
                        View.GONE
                }

                false
            } else {
                true
            }
        } catch (e: Exception) {
            println(e)
            false
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Hands the result to the chrome client. The cast throws if a different chrome client was
        // set on the WebView.
        requireView().findViewById<WebView>(R.id.web_view_fragment)
            .webChromeClient.let { it as MyWebChromeClient }
            .onActivityResult(
                requestCode,
                resultCode,
                data,
            )
    }


    /**
     * Applies a shift of two to each letter, reverses the result, then pads it with random
     * characters. For example, "ab" becomes "cd", then "dc", then "dc" followed by one random
     * character.
     */
    private fun processInput(input: String): String {
        val caesarEncoded = applyCaesarCipher(input)
        val reversed = caesarEncoded.reversed()
        val randomInserted = insertRandomCharacters(reversed)
        return randomInserted
    }

    // Caesar Cipher function with a shift of 2
    private fun applyCaesarCipher(input: String): String {
        val shift = 2
        val encodedString = StringBuilder()
        for (char in input) {
            if (char.isLetter()) {
                val base = if (char.isLowerCase()) 'a' else 'A'
                // The letter's offset from the base, plus the shift, wraps modulo 26. For example,
                // 'z' gives 25 + 2 = 27, which wraps to 1, giving 'b'. Characters that are not
                // letters pass through unchanged.
                val shiftedChar = ((char - base + shift) % 26 + base.code).toChar()
                encodedString.append(shiftedChar)
            } else {
                encodedString.append(char)
            }
        }
        return encodedString.toString()
    }

    private fun insertRandomCharacters(input: String): String {
        val randomChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        val random = Random()
        val encoded = StringBuilder()
        // One random character is added after each odd index. For example, "abcde" becomes
        // "ab?cd?e", seven characters long, so the output differs on every call.
        input.forEachIndexed { index, char ->
            encoded.append(char)
            // After every second character, append a random character
            if (index % 2 == 1) {
                val randomChar = randomChars[random.nextInt(randomChars.length)]
                encoded.append(randomChar)
            }
        }
        return encoded.toString()
    }

    companion object {
        /**
         * Delay in milliseconds before the icon updates run after a URL change.
         */
        private const val LISTENER_DELAY = 200L
    }
}
