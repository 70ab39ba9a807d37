/*
 * Drives DashboardActivity under Robolectric: each test signs in or stays signed out through
 * PortalTest's helpers, starts the dashboard, works its menus, bars and WebView, and checks the
 * URL loaded, the activity started or what the screen shows. No page reaches a network; helpers
 * call the WebView client's callbacks by hand and advance the paused main looper so posted work
 * runs. When signed in, tests start through start, which waits for the asynchronous login re-check
 * so its result cannot land in the middle of an assertion.
 */
package com.cytedor.android.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.cytedor.android.app.features.login.state.LoginState
import com.cytedor.android.app.features.login.viewModel.LoginViewModel
import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.features.account.AccountFragment
import com.cytedor.android.app.features.dashboard.DashboardActivity
import com.cytedor.android.app.features.login.LoginActivity
import com.cytedor.android.app.features.login.LoginRequiredActivity
import com.cytedor.android.app.features.login.data.models.UserResult
import com.cytedor.android.app.features.login.data.repository.TokenRepository
import com.cytedor.android.app.utils.UriConstants.BASE_URL
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit
import android.graphics.Bitmap
import android.graphics.Canvas
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DashboardJobsTest : PortalTest() {

    /** Starts the app; signed in, the re-check of the stored login is answered first. */
    private fun start(): DashboardActivity = (launchApp() as DashboardActivity).also {
        // Taken through the activity's ViewModelProvider, so it is the same instance the dashboard
        // uses for its re-check.
        val recheck = ViewModelProvider(it).get(LoginViewModel::class.java).loginState
        // Only a stored login makes it wait; signed out, there is no re-check to wait for. Success
        // and Error both count as answered.
        if (TokenRepository(app).isLoggedIn()) waitUntil { recheck.value is LoginState.Success || recheck.value is LoginState.Error }
    }

    /**
     * The fragment now in the dashboard's container; the !! fails the test if nothing is shown
     * there.
     */
    private fun shown(activity: DashboardActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    /**
     * Meaningful only while the shown fragment is a web screen that holds the web_view_fragment
     * view.
     */
    private fun web(activity: DashboardActivity): WebView = shown(activity).requireView().findViewById(R.id.web_view_fragment)

    /**
     * Robolectric records the last URL handed to loadUrl, so this is what the app asked for, not
     * what a server returned.
     */
    private fun loaded(activity: DashboardActivity): String = shadowOf(web(activity)).lastLoadedUrl

    private fun bottomBar(activity: Activity) = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_menu)

    /** The page at url has finished loading, and the URL listener's delay has passed. */
    private fun pageFinished(activity: DashboardActivity, url: String) {
        // No page really loads, so the client's onPageFinished is called by hand with the chosen
        // URL.
        shadowOf(web(activity)).webViewClient.onPageFinished(web(activity), url)
        // Runs the main looper's tasks that fall due within the next 200 ms of simulated time.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
    }

    private fun visibility(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility

    /**
     * The activity started most recently must be LoginRequiredActivity; the !! fails if nothing
     * was started.
     */
    private fun assertPrompted() = assertEquals(LoginRequiredActivity::class.java.name, nextStarted()!!.component!!.className)

    @Test
    fun startSignedOutShowsTheAccountScreen() {
        // Signed out, the dashboard opens on the settings tab with the account screen instead of a
        // web page, and the signed-in rows stay hidden.
        val activity = start()
        assertEquals(R.id.action_settings, bottomBar(activity).selectedItemId)
        assertTrue(shown(activity) is AccountFragment)
        assertEquals("Log In", activity.findViewById<TextView>(R.id.tvAccountName).text)
        assertEquals("Log In / Sign Up", activity.findViewById<Button>(R.id.btnLoginSignUp).text)
        assertEquals(View.GONE, visibility(activity, R.id.logged_in_settings))
    }

    @Test
    fun startSignedInLoadsTheDashboardAndChecksTheLoginAgain() {
        val user = signIn()
        // Stores a stale name so that the re-check's fresh user data, named Ada, can be told apart
        // from what was saved.
        TokenRepository(app).saveUserData(user.copy(name = "Ada before"))
        val activity = start()
        // After BASE_URL the home address must be clients with non-empty t and i query values,
        // e.g. clients?t=abc&i=7.
        assertTrue(Regex("clients\\?t=.+&i=.+").matches(loaded(activity).removePrefix(BASE_URL)))
        // The header is HTTP Basic auth of email:password; for email a and password b, the string
        // a:b encodes to YTpi.
        val auth = Base64.getEncoder().encodeToString("${user.email}:${user.password}".toByteArray())
        assertEquals("Basic $auth", shadowOf(web(activity)).lastAdditionalHttpHeaders["Authorization"])
        // The stored user is replaced once the re-check answers, so the name changes from the
        // saved value to Ada.
        waitUntil { TokenRepository(app).getUserToken()!!.name == "Ada" }
        // Three seconds of looper time give the drawer header time to show the refreshed name
        // before it is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals("Ada", activity.findViewById<TextView>(R.id.tv_drawer_username).text)
    }

    @Test
    fun recheckAnsweringErrorSignsOut() {
        // A stored login the portal rejects, so the re-check answers Error.
        TokenRepository(app).saveUserData(UserResult("nobody@example.com", "Nobody", "wrong", null))
        val activity = start()
        // The error clears the stored login; idle then lets the dashboard switch to the signed-out
        // account screen.
        waitUntil { !TokenRepository(app).isLoggedIn() }
        idle()
        assertTrue(shown(activity) is AccountFragment)
        assertEquals("Log In", activity.findViewById<TextView>(R.id.tvAccountName).text)
    }

    @Test
    fun invoiceLinkOpensThatInvoice() {
        signIn()
        // A view link with id=42 as a query value must be rewritten to the path form
        // invoices/view/42, followed by the token query.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(BASE_URL + "invoices/view?id=42"))) as DashboardActivity
        assertTrue(loaded(activity).startsWith(BASE_URL + "invoices/view/42?t="))
    }

    @Test
    fun drawerItemsOpenTheirPages() {
        signIn()
        val activity = start()
        // Tapping the menu icon starts the drawer's open animation.
        activity.findViewById<View>(R.id.iv_menu).performClick()
        // the drawer slides open as frames are drawn
        repeat(20) {
            // Twenty steps of 20 ms, 400 ms in all, each followed by a draw into a 1x1 bitmap so
            // the animation moves frame by frame.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        }
        // The slide must have finished, not just started, before menu items are used.
        assertTrue(activity.drawerLayout.isOpen)
        val menu = activity.findViewById<NavigationView>(R.id.dashboard_screen_drawer).menu
        // Each drawer item maps to the path its page must start with; home is only checked up to
        // clients?t= because the token value varies.
        mapOf(
            R.id.action_domains to "domains", R.id.action_affiliates to "affiliates",
            R.id.action_add_funds to "invoices/credit_balance", R.id.action_activity_feed to "profile/activities",
            R.id.action_domain_accounts to "accounts", R.id.action_payments_drawer to "payments",
            R.id.action_account to "profile/settings", R.id.action_new_order to "orders/add_order",
            R.id.action_invoices to "invoices", R.id.action_tickets to "tickets", R.id.action_home_drawer to "clients?t="
        ).forEach { (item, page) ->
            menu.performIdentifierAction(item, 0)
            // idle lets the fragment transaction commit and the new screen call loadUrl before the
            // check.
            idle()
            // The page path is the failure message, so a failing item names itself.
            assertTrue(page, loaded(activity).startsWith(BASE_URL + page))
        }
    }

    @Test
    fun bottomBarAndPlusButtonOpenTheirScreens() {
        signIn()
        val activity = start()
        // The same prefix check for the three bottom-bar tabs that open web pages.
        mapOf(R.id.action_domains_bottom to "domains", R.id.action_payments to "payments", R.id.action_home to "clients?t=")
            .forEach { (item, page) ->
                bottomBar(activity).selectedItemId = item
                idle()
                assertTrue(page, loaded(activity).startsWith(BASE_URL + page))
            }
        // The plus button loads the new-order page with no query string, hence the exact match.
        activity.findViewById<View>(R.id.fab).performClick()
        idle()
        assertEquals(BASE_URL + "orders/add_order", loaded(activity))
        bottomBar(activity).selectedItemId = R.id.action_templates
        idle()
        // The templates tab opens no screen; it only shows a snackbar.
        assertEquals("Work In Progress", snackbar(activity))
        bottomBar(activity).selectedItemId = R.id.action_settings
        idle()
        assertTrue(shown(activity) is AccountFragment)
        // payments is added over the account screen and still lies there when tapped again
        listOf(R.id.action_payments, R.id.action_settings, R.id.action_payments).forEach {
            bottomBar(activity).selectedItemId = it
            idle()
        }
        // Payments, settings, then payments again must end on the payments page.
        assertTrue(loaded(activity).startsWith(BASE_URL + "payments"))
    }

    private fun recreate(prepare: (DashboardActivity) -> Unit): DashboardActivity {
        // setup takes the activity through create, start and resume with the same launcher intent
        // the home screen would use.
        val controller = Robolectric.buildActivity(DashboardActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // prepare acts on the first instance before recreation, so whatever it sets up is what the
        // recreated activity must restore.
        prepare(controller.get())
        val crashes = mutableListOf<Throwable>()
        // Exceptions thrown on this thread during recreation are collected instead of escaping,
        // then checked all at once.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            controller.recreate()
            idle()
        } finally {
            // Removing the handler in finally keeps it from catching errors in later tests on the
            // same thread.
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        // Comparing with an empty list makes a failure print every collected throwable.
        assertEquals(listOf<Throwable>(), crashes)
        return controller.get()
    }

    @Test
    fun recreatedDashboardKeepsOneAccountScreen() {
        val activity = recreate {}
        // Restoring saved fragments must not add a second account screen beside the one recreation
        // brings back.
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is AccountFragment })
    }

    @Test
    fun recreatedAccountScreenSignedInKeepsRunning() {
        signIn()
        val activity = recreate {
            // Waits for the re-check to succeed on the first instance, then switches to the
            // account tab so that screen is the one recreated.
            val recheck = ViewModelProvider(it).get(LoginViewModel::class.java).loginState
            waitUntil { recheck.value is LoginState.Success }
            bottomBar(it).selectedItemId = R.id.action_settings
            idle()
        }
        // The recreated account screen still shows the signed-in name, so it kept working after
        // the restore.
        assertEquals("Ada", activity.findViewById<TextView>(R.id.tvAccountName).text)
    }

    @Test
    fun signedOutGatesShowTheLoginPrompt() {
        val activity = start()
        // While signed out, each gated action only starts LoginRequiredActivity, and the dashboard
        // stays where it is.
        activity.findViewById<NavigationView>(R.id.dashboard_screen_drawer).menu.performIdentifierAction(R.id.action_invoices, 0)
        assertPrompted()
        bottomBar(activity).selectedItemId = R.id.action_home
        assertPrompted()
        activity.findViewById<View>(R.id.fab).performClick()
        assertPrompted()
        // These two rows sit on the account screen shown at start, and they are gated too.
        listOf(R.id.invoices_settings_frame, R.id.go_premium_button).forEach {
            activity.findViewById<View>(it).performClick()
            assertPrompted()
        }
        bottomBar(activity).selectedItemId = R.id.action_settings
        idle()
        // The settings tab is not gated: nothing is started and the account screen remains.
        assertNull(nextStarted())
        assertTrue(shown(activity) is AccountFragment)
    }

    @Test
    fun webScreenShowsTitleProgressAndHidesPortalChrome() {
        signIn()
        val activity = start()
        assertEquals("Dashboard", activity.findViewById<TextView>(R.id.group_chat_title).text)
        // Before onPageFinished the spinner shows and the WebView is INVISIBLE rather than GONE,
        // so it keeps its layout space while loading.
        assertEquals(View.VISIBLE, visibility(activity, R.id.tc_web_view_fragment_progress_indicator))
        assertEquals(View.INVISIBLE, web(activity).visibility)
        // Mixed content is refused, so an https page may not load http resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(activity).settings.mixedContentMode)
        pageFinished(activity, loaded(activity))
        assertEquals(View.GONE, visibility(activity, R.id.tc_web_view_fragment_progress_indicator))
        assertEquals(View.VISIBLE, web(activity).visibility)
        // Once the page finishes, injected script hides the element with id header, so the
        // portal's own header does not show.
        assertTrue(shadowOf(web(activity)).lastEvaluatedJavascript.contains("document.getElementById(\"header\").style.display = \"none\""))
    }

    @Test
    fun menuAndBackIconsFollowTheUrl() {
        signIn()
        val activity = start()
        val home = loaded(activity)
        // Any address other than home replaces the menu icon with a back icon, and going back home
        // swaps them again.
        pageFinished(activity, BASE_URL + "tickets")
        assertEquals(View.GONE, visibility(activity, R.id.iv_menu))
        assertEquals(View.VISIBLE, visibility(activity, R.id.iv_back))
        pageFinished(activity, home)
        assertEquals(View.VISIBLE, visibility(activity, R.id.iv_menu))
        assertEquals(View.GONE, visibility(activity, R.id.iv_back))
    }

    @Test
    fun backGoesBackInWebHistoryThenHomeThenLeaves() {
        signIn()
        val activity = start()
        // Two history entries give the WebView something to go back to.
        shadowOf(web(activity)).pushEntryToHistory(loaded(activity))
        shadowOf(web(activity)).pushEntryToHistory(BASE_URL + "tickets")
        activity.findViewById<View>(R.id.iv_back).performClick()
        // The back icon calls goBack exactly once instead of leaving the screen.
        assertEquals(1, shadowOf(web(activity)).goBackInvocations)
        assertEquals(View.VISIBLE, visibility(activity, R.id.iv_menu))
        bottomBar(activity).selectedItemId = R.id.action_domains_bottom
        idle()
        // Back on another tab returns to the home tab and reloads its dashboard page instead of
        // closing.
        activity.onBackPressed()
        idle()
        assertEquals(R.id.action_home, bottomBar(activity).selectedItemId)
        assertTrue(loaded(activity).startsWith(BASE_URL + "clients?t="))
        assertFalse(activity.isFinishing)
        // Back on the home tab with nothing left to go back to finishes the activity.
        activity.onBackPressed()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tappedLinkLoadsOnceWithTheAuthHeader() {
        signIn()
        val activity = start()
        // A main-frame GET with a user gesture, as a tapped link produces.
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(BASE_URL + "tickets")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        }
        // true means the app handles the load itself: it loads the URL again with the
        // Authorization header so the portal sees the login.
        assertTrue(shadowOf(web(activity)).webViewClient.shouldOverrideUrlLoading(web(activity), link))
        assertEquals(BASE_URL + "tickets", loaded(activity))
        assertTrue(shadowOf(web(activity)).lastAdditionalHttpHeaders["Authorization"]!!.startsWith("Basic "))
    }

    @Test
    fun premiumIconOpensTheCartAndHidesOnIt() {
        signIn()
        val activity = start()
        pageFinished(activity, BASE_URL + "cart/shopping_cart")
        // On the cart page the premium icon is INVISIBLE, and on other pages it shows.
        assertEquals(View.INVISIBLE, visibility(activity, R.id.iv_go_premium))
        pageFinished(activity, loaded(activity))
        assertEquals(View.VISIBLE, visibility(activity, R.id.iv_go_premium))
        activity.findViewById<View>(R.id.iv_go_premium).performClick()
        idle()
        // A tap loads exactly the cart page and hides the icon without waiting for onPageFinished.
        assertEquals(BASE_URL + "cart/shopping_cart", loaded(activity))
        assertEquals(View.INVISIBLE, visibility(activity, R.id.iv_go_premium))
    }

    @Test
    fun paymentLinkOpensTheBrowser() {
        signIn()
        val activity = start()
        // Everything after clients in the home URL, e.g. ?t=abc&i=7.
        val parameters = loaded(activity).substringAfter("clients")
        pageFinished(activity, BASE_URL + "razorpay/pay/77")
        val browser = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The payment page opens in an outside app through ACTION_VIEW with that same query
        // appended, e.g. razorpay/pay/77?t=abc&i=7.
        assertEquals(BASE_URL + "razorpay/pay/77" + parameters, browser.dataString)
    }

    private fun chooseFile(activity: DashboardActivity, received: (Array<Uri>?) -> Unit): Intent {
        // Minimal chooser parameters: one file of any type, with no camera capture.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        (shown(activity) as WebViewFragment).webChromeClient.onShowFileChooser(web(activity), ValueCallback(received), params)
        // The picker intent the fragment started for a result; the test answers it next.
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun uploadHandsThePickedFileToThePage() {
        signIn()
        val activity = start()
        // the drawer header's image is loaded by then: Glide adds no fragment of its own
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        var files: Array<Uri>? = null
        // The callback keeps whatever the page would receive.
        val chooser = chooseFile(activity) { files = it }
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        val picked = Uri.parse("content://files/report.pdf")
        // An OK result carrying one picked Uri must reach the page as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), files)
    }

    @Test
    fun cancelledUploadGivesThePageNothing() {
        signIn()
        val activity = start()
        // Starting from an empty array rather than null proves the callback really ran and passed
        // null on cancel.
        var files: Array<Uri>? = arrayOf()
        val chooser = chooseFile(activity) { files = it }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertNull(files)
    }

    @Test
    fun dataLinksAreSavedInDownloads() {
        signIn()
        val activity = start()
        // Downloads land in an AIBot folder under the public Downloads directory.
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AIBot")
        val download = shadowOf(web(activity)).downloadListener
        // The text of a data URL is percent-decoded before saving, so Hello%20portal is stored as
        // Hello portal in a .txt file.
        download.onDownloadStart("data:text/plain,Hello%20portal", "", "", "text/plain", 0)
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast())
        assertEquals("Hello portal", folder.listFiles()!!.single { it.extension == "txt" }.readText())
        // Word data is saved as .docx; the checked paragraph holds only Quarterly report, without
        // the tags or the Export HTML To Doc words.
        download.onDownloadStart("data:application/vnd.ms-word,<p>Export HTML To Doc Quarterly%20report</p>", "", "", "application/vnd.ms-word", 0)
        val docx = folder.listFiles()!!.single { it.extension == "docx" }
        assertEquals("Quarterly report", XWPFDocument(docx.inputStream()).paragraphs[0].text.trim())
    }

    @Test
    fun accountScreenSignedIn() {
        signIn()
        val activity = start()
        // Signed in, the account tab shows the user's name, offers Log Out and reveals the
        // signed-in rows.
        bottomBar(activity).selectedItemId = R.id.action_settings
        idle()
        assertEquals("Ada", activity.findViewById<TextView>(R.id.tvAccountName).text)
        assertEquals("Log Out", activity.findViewById<Button>(R.id.btnLoginSignUp).text)
        assertEquals(View.VISIBLE, visibility(activity, R.id.logged_in_settings))
        mapOf(
            R.id.settings_account_settings_frame to "profile/settings", R.id.dashboard_settings_frame to "clients?t=",
            R.id.domains_settings_frame to "domains", R.id.accounts_settings_frame to "accounts",
            R.id.invoices_settings_frame to "invoices", R.id.settings_support_frame to "user/support",
            R.id.tickets_settings_frame to "tickets", R.id.affiliates_settings_frame to "affiliates",
            R.id.activity_settings_frame to "profile/activities", R.id.credit_settings_frame to "invoices/credit_balance",
            R.id.go_premium_button to "cart/shopping_cart"
        ).forEach { (row, page) ->
            bottomBar(activity).selectedItemId = R.id.action_settings
            // Each row replaces the account screen with a web screen, so the settings tab is
            // chosen again before the next row.
            idle()
            activity.findViewById<View>(row).performClick()
            idle()
            assertTrue(page, loaded(activity).startsWith(BASE_URL + page))
        }
        bottomBar(activity).selectedItemId = R.id.action_settings
        idle()
        // Share wraps a text intent in a chooser; the text ends with the app's store details
        // query.
        activity.findViewById<View>(R.id.settings_share).performClick()
        val share = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            .endsWith("details?id=com.cytedor.android.app"))
        activity.findViewById<View>(R.id.settings_rate_us).performClick()
        // With no resolution check yet, the market link is started as it is.
        assertEquals("market://details?id=com.cytedor.android.app", nextStarted()!!.dataString)
        // From here an intent needs a matching activity; the market link has none, so the screen
        // falls back to the web store address, which a registered fake browser can open.
        shadowOf(app).checkActivities(true)
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.cytedor.android.app"))
        shadowOf(app.packageManager).addResolveInfoForIntent(store, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        activity.findViewById<View>(R.id.settings_rate_us).performClick()
        assertEquals(store.dataString, nextStarted()!!.dataString)
    }

    private fun logOut(answer: Int): DashboardActivity {
        signIn()
        // A session cookie set before logout lets the confirmed case check that the cookie store
        // is cleared.
        CookieManager.getInstance().setCookie(BASE_URL, "session=1")
        val activity = start()
        bottomBar(activity).selectedItemId = R.id.action_settings
        idle()
        activity.findViewById<View>(R.id.btnLoginSignUp).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(answer).performClick()
        idle()
        return activity
    }

    @Test
    fun logoutConfirmedClearsTheSession() {
        val activity = logOut(AlertDialog.BUTTON_POSITIVE)
        // Confirming clears the stored login and the cookies, opens LoginActivity and finishes the
        // dashboard.
        assertFalse(TokenRepository(app).isLoggedIn())
        assertNull(CookieManager.getInstance().getCookie(BASE_URL))
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun logoutDeclinedKeepsTheSession() {
        val activity = logOut(AlertDialog.BUTTON_NEGATIVE)
        // Declining leaves the login and the activity as they were, and starts nothing.
        assertTrue(TokenRepository(app).isLoggedIn())
        assertNull(nextStarted())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun loginPromptCancelClosesAndOkOpensLogin() {
        val cancel = launch(Intent(app, LoginRequiredActivity::class.java))
        cancel.findViewById<View>(R.id.login_cancel_button).performClick()
        // Cancel only closes the prompt.
        assertTrue(cancel.isFinishing)
        val ok = launch(Intent(app, LoginRequiredActivity::class.java))
        ok.findViewById<View>(R.id.login_ok_button).performClick()
        assertTrue(ok.isFinishing)
        // Looper time is advanced before the check, so a LoginActivity start that the prompt posts
        // with a delay of up to 500 ms is also seen.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
