/*
 * Runs the signed-in dashboard: a fixed set of fragment instances, held as fields, takes turns in
 * one container, driven by the navigation drawer, the bottom bar and the floating button. Before a
 * fragment is committed, the login state in TokenRepository is checked, and LoginRequiredActivity
 * opens when nobody is logged in; the bottom-bar settings item is the only exception and always
 * shows the account fragment. When credentials are stored at start, they are sent to
 * LoginViewModel again. A Success result refreshes the saved user data, the drawer header and the
 * account fragment, while an Error clears the stored data and re-runs the start-up choice of
 * fragment. Back presses go to the fragment in the container, and activity results go to the
 * fragment whose tag is last in the fragment manager.
 */
package com.cytedor.android.app.features.dashboard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.cytedor.android.app.R
import com.cytedor.android.app.core.AiBuilderActivity
import com.cytedor.android.app.core.IOnBackPressed
import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.features.account.AccountFragment
import com.cytedor.android.app.features.dashboard.webview.ActivityFeedWebFragment
import com.cytedor.android.app.features.dashboard.webview.AffiliatesWebFragment
import com.cytedor.android.app.features.dashboard.webview.AuthKeyWebFragment
import com.cytedor.android.app.features.dashboard.webview.CartWebFragment
import com.cytedor.android.app.features.dashboard.webview.CreditBalanceWebFragment
import com.cytedor.android.app.features.dashboard.webview.DashboardWebFragment
import com.cytedor.android.app.features.dashboard.webview.DomainAccountFragment
import com.cytedor.android.app.features.dashboard.webview.DomainsWebFragment
import com.cytedor.android.app.features.dashboard.webview.InvoicesWebFragment
import com.cytedor.android.app.features.dashboard.webview.MessageLogWebFragment
import com.cytedor.android.app.features.dashboard.webview.NewOrderWebFragment
import com.cytedor.android.app.features.dashboard.webview.PaymentsFragment
import com.cytedor.android.app.features.dashboard.webview.ProfileWebFragment
import com.cytedor.android.app.features.dashboard.webview.SupportWebFragment
import com.cytedor.android.app.features.dashboard.webview.TicketsWebFragment
import com.cytedor.android.app.features.login.LoginRequiredActivity
import com.cytedor.android.app.features.login.data.models.LoginData
import com.cytedor.android.app.features.login.data.models.UserResult
import com.cytedor.android.app.features.login.data.repository.TokenRepository
import com.cytedor.android.app.features.login.state.LoginState
import com.cytedor.android.app.features.login.viewModel.LoginViewModel
import com.cytedor.android.app.utils.Utility
import kotlinx.coroutines.launch

/**
 * setLayoutView supplies the layout to AiBuilderActivity, and initialize does all set-up, in an
 * order that matters because later steps read the token repository and the views.
 */
class DashboardActivity : AiBuilderActivity() {
    /**
     * The view model is scoped to this activity by the viewModels() delegate, so the login state
     * it holds outlives a configuration change.
     */
    private val viewModel: LoginViewModel by viewModels()
    /**
     * Assigned in initializeToken; reading it earlier throws UninitializedPropertyAccessException,
     * which is why listenLoginChanges builds its own repository.
     */
    private lateinit var tokenRepository: TokenRepository

    /**
     * Each screen is created once per activity instance, and commitFragment picks its branch by
     * comparing against these exact objects; Fragment.equals is identity, so a new instance of the
     * same class would match no branch.
     */
    private val dashboardFragment = DashboardWebFragment()
    private val domainsFragment = DomainsWebFragment()
    private val newOrderFragment = NewOrderWebFragment()
    private val paymentsFragment = PaymentsFragment()
    private val profileFragment = ProfileWebFragment()
    private val domainAccountFragment = DomainAccountFragment()
    private val subscriptionFragment = CartWebFragment()
    private val invoicesWebFragment = InvoicesWebFragment()

    private val ticketsFragment = TicketsWebFragment()
    private val affiliatesFragment = AffiliatesWebFragment()
    private val activityFeedFragment = ActivityFeedWebFragment()
    private val creditBalanceFragment = CreditBalanceWebFragment()
    private val messageLogFragment = MessageLogWebFragment()
    private val supportFragment = SupportWebFragment()
    private val authKeyFragment = AuthKeyWebFragment()


    /**
     * commitFragment adds this one on top of the container instead of replacing, and
     * getCurrentFragment results are compared against its class simple name.
     */
    internal val accountFragment = AccountFragment()

    /**
     * Looked up on first use, which must come after the layout is set; before that findViewById
     * yields null and the non-null property throws.
     */
    val drawerLayout: DrawerLayout by lazy { findViewById(R.id.dashboard_screen_drawer_layout) }

    override fun setLayoutView(): Int = R.layout.activity_dashboard


    /**
     * listenLoginChanges runs first so the login request starts early. initializeToken must
     * precede every later step that reads tokenRepository.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        listenLoginChanges()
        initializeToken()

        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) checkTokenAvailability()

        initializeDrawerLayoutNavigation()

        setUpListeners()
    }

    private  fun initializeToken(){
        tokenRepository = TokenRepository(this)
    }

    /**
     * Called at first start and again from the Error branch of the login collector. When logged in
     * and the launching intent carries a data URI, its id query parameter is passed to the
     * invoices screen; for example a URI ending in ?id=42 gives the argument id "42", and a URI
     * without id stores null under that key.
     */
    internal fun checkTokenAvailability() {
        if (tokenRepository.isLoggedIn()) {
            val uri: Uri? = intent.data
            if (uri != null) {
                val param = Bundle()
                param.putString("id", uri.getQueryParameter("id"))
                invoicesWebFragment.arguments = param
                commitFragment(invoicesWebFragment)
            }else {
                commitFragment(dashboardFragment)
            }
        } else {
            // During initialize the bottom bar listener is not attached yet, so setting the item
            // does not commit anything; the next line commits the account fragment directly.
            // After a re-check Error the listener has committed it already, and commitFragment
            // takes it out before adding it again.
            findViewById<BottomNavigationView>(R.id.bottom_navigation_menu).selectedItemId = R.id.action_settings
            commitFragment(accountFragment)
        }
    }

    /**
     * Fills the drawer's name and avatar from a user, and is called from the delayed post and from
     * a login Success. A null user leaves the header as it is, and any exception is printed and
     * swallowed, so a missing view never ends the activity.
     */
    internal fun initializeDrawerHeader(data: UserResult?) {
        try {
            val navigationView = findViewById<NavigationView>(R.id.dashboard_screen_drawer)
            val drawerUserName = navigationView.findViewById<AppCompatTextView>(R.id.tv_drawer_username)
            val drawerAvatar = navigationView.findViewById<AppCompatImageView>(R.id.iv_drawer_avatar)
            if (data != null) {
                // Uri.encode escapes the name for use in a query, for example a space becomes %20,
                // and this placeholder is used only when the user has no avatar.
                val placeholder = "https://ui-avatars.com/api/?name=" + Uri.encode(data.name)
                val image = data.avatar ?: placeholder
                drawerUserName.text = data.name
                // Glide shows ic_person_gray until the image loads and binds the request to the
                // avatar view.
                Glide.with(drawerAvatar).load(image).centerCrop()
                        .placeholder(R.drawable.ic_person_gray)
                        .into(drawerAvatar)
            }
        } catch (e: Exception) {
            println(e)
        }
    }

    /**
     * Every drawer item goes through commitButLogged, and unknown item ids fall back to the
     * dashboard.
     */
    private fun initializeDrawerLayoutNavigation() {
        try {
            val navigationView = findViewById<NavigationView>(R.id.dashboard_screen_drawer)
            navigationView.setNavigationItemSelectedListener { item ->
                when (item.itemId) {
                    R.id.action_home_drawer -> {
                        commitButLogged(dashboardFragment)
                    }
                    R.id.action_domains -> {
                        commitButLogged(domainsFragment)
                    }
                    R.id.action_affiliates -> {
                        commitButLogged(affiliatesFragment)
                    }
                    R.id.action_add_funds -> {
                        commitButLogged(creditBalanceFragment)
                    }
                    R.id.action_activity_feed -> {
                        commitButLogged(activityFeedFragment)
                    }
                    R.id.action_domain_accounts -> {
                        commitButLogged(domainAccountFragment)
                    }
                    R.id.action_payments_drawer -> {
                        commitButLogged(paymentsFragment)
                    }
                    R.id.action_account -> {
                        commitButLogged(profileFragment)
                    }
                    R.id.action_new_order -> {
                        commitButLogged(newOrderFragment)
                    }
                    R.id.action_invoices -> {
                        commitButLogged(invoicesWebFragment)
                    }
                    R.id.action_tickets -> {
                        commitButLogged(ticketsFragment)
                    }
                    else -> {
                        commitButLogged(dashboardFragment)
                    }
                }
                // The drawer closes whether a fragment was committed or the login screen was
                // opened.
                drawerLayout.close()
                // Returning false tells NavigationView not to mark the tapped item as selected.
                false
            }
            // Fill the drawer header after a short delay
            val handler = Handler(Looper.getMainLooper())
            // After 3000 ms on the main thread, the header is filled from the stored user if one
            // is logged in; a login Success also fills it, and whichever runs last decides what is
            // shown.
            handler.postDelayed({
                if (tokenRepository.isLoggedIn()) {
                    initializeDrawerHeader(tokenRepository.getUserToken())
                }
            }, 3000)
        } catch (e: Exception) {
            println(e)
        }
    }

    /**
     * Guards the drawer entries, sending a logged-out user to LoginRequiredActivity instead of
     * committing.
     */
    private fun commitButLogged(fragment: WebViewFragment) {
        if (tokenRepository.isLoggedIn())
            commitFragmentDrawer(fragment)
        else
            startActivity(LoginRequiredActivity::class.java,false )
    }

    /**
     * Drawer commits replace the container without adding a back stack entry, unlike
     * commitFragment. The class-simple-name tag is what onActivityResult later looks up.
     */
    private fun commitFragmentDrawer(fragment: WebViewFragment) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment_container, fragment, fragment::class.simpleName)
        fragmentTransaction.commit()
    }

    /**
     * Uses a local repository because tokenRepository is not assigned yet when initialize calls
     * this. The collector is launched in lifecycleScope before the login call, so it is cancelled
     * with the activity and is already collecting when login is requested.
     */
    private fun listenLoginChanges() {
        val token = TokenRepository(this)
        if (token.isLoggedIn()) {
            lifecycleScope.launch {
                viewModel.loginState.collect { state ->
                    when (state) {
                        is LoginState.Error -> {
                            // After the stored data is cleared, checkTokenAvailability takes its
                            // logged-out path if isLoggedIn now reports false, which selects
                            // settings and shows the account fragment.
                            token.clear()
                            checkTokenAvailability()
                        }
                        is LoginState.Success -> {
                            val result = state.data
                            // The fresh result replaces the stored user, so later isLoggedIn
                            // checks and the delayed header fill read the updated data.
                            token.saveUserData(result)
                            initializeDrawerHeader(result)
                            // The account fragment is refreshed only when it is added and the last
                            // fragment in the manager; a restored one fills itself when its view is made.
                            if (getCurrentFragment() == accountFragment.javaClass.simpleName && accountFragment.isAdded)
                                accountFragment.checkTokenAvailability()
                        }
                        else -> {}
                    }
                }
            }
            // Relies on a logged-in repository returning a stored user; a null here throws
            // NullPointerException.
            val user = token.getUserToken()!!
            viewModel.login(LoginData(user.email, user.password))
        }
    }

    /**
     * The button opens the new-order screen through commitFragment, so it gets a back stack entry.
     * The bottom bar listener returns true in every case, so the tapped item is kept as selected.
     */
    private fun setUpListeners() {
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            if (tokenRepository.isLoggedIn())
                commitFragment(newOrderFragment)
            else
                startActivity(LoginRequiredActivity::class.java,false )
        }
        findViewById<BottomNavigationView>(R.id.bottom_navigation_menu)
                .setOnItemSelectedListener {
                    // The templates item is never checked by hand; items other than templates are
                    // marked checked before the login check.
                    if (it.itemId != R.id.action_templates) it.setChecked(true)
                    // If user isn't logged in then open LoginRequiredActivity screen
                    if (it.itemId != R.id.action_settings && !tokenRepository.isLoggedIn()) {
                        startActivity(LoginRequiredActivity::class.java,false )
                        return@setOnItemSelectedListener true
                    }
                    when (it.itemId) {
                        R.id.action_home -> {
                            commitFragment(dashboardFragment)
                        }
                        R.id.action_domains_bottom -> {
                            commitFragment(domainsFragment)
                        }
                        R.id.action_payments -> {
                            commitFragment(paymentsFragment)
                        }
                        R.id.action_settings -> {
                            commitFragment(accountFragment)
                        }
                        else -> {
                            if (tokenRepository.isLoggedIn()) {
                                Utility.showSnackBar(findViewById<CoordinatorLayout>(R.id.dashboard_screen_parent_layout),
                                    "Work In Progress", this)
                            } else
                                startActivity(LoginRequiredActivity::class.java,false )
                        }
                    }
                    true
                }
    }

    /**
     * Commits a screen from the bottom bar, the button or start-up, and pushes a back stack entry
     * each time. For example, tapping home while the dashboard is shown removes it and replaces
     * the container with it again.
     */
    private fun commitFragment(fragment: Fragment) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // A fragment that is already in the manager (shown, or committed just before) can't be
        // added again, so it is taken out first.
        fragmentManager.executePendingTransactions()
        if (fragment.isAdded) fragmentTransaction.remove(fragment)
        // Payments and account are added over the current fragment, while the rest replace it. A
        // fragment with no branch here gets only the removal.
        when (fragment) {
            dashboardFragment -> {
                fragmentTransaction.replace(
                    R.id.fragment_container,
                    dashboardFragment,
                    dashboardFragment::class.simpleName
                )
            }
            newOrderFragment -> {
                fragmentTransaction.replace(
                    R.id.fragment_container,
                    newOrderFragment,
                    newOrderFragment::class.simpleName
                )
            }
            domainsFragment -> {
                fragmentTransaction.replace(
                    R.id.fragment_container,
                    domainsFragment,
                    domainsFragment::class.simpleName
                )
            }
            paymentsFragment -> {
                fragmentTransaction.add(
                    R.id.fragment_container,
                    paymentsFragment,
                    paymentsFragment::class.simpleName
                )
            }
            accountFragment -> {
                fragmentTransaction.add(
                    R.id.fragment_container,
                    accountFragment,
                    accountFragment::class.simpleName
                )
            }
            domainAccountFragment -> {
                fragmentTransaction.replace(
                    R.id.fragment_container,
                    domainAccountFragment,
                    domainAccountFragment::class.simpleName
                )
            }
            invoicesWebFragment -> {
                fragmentTransaction.replace(
                    R.id.fragment_container,
                    invoicesWebFragment,
                    invoicesWebFragment::class.simpleName
                )
            }
            ticketsFragment -> {
                fragmentTransaction.replace(
                        R.id.fragment_container,
                        ticketsFragment,
                        ticketsFragment::class.simpleName
                )
            }
            affiliatesFragment -> {
                fragmentTransaction.replace(
                        R.id.fragment_container,
                        affiliatesFragment,
                        affiliatesFragment::class.simpleName
                )
            }
            activityFeedFragment -> {
                fragmentTransaction.replace(
                        R.id.fragment_container,
                        activityFeedFragment,
                        activityFeedFragment::class.simpleName
                )
            }
            creditBalanceFragment -> {
                fragmentTransaction.replace(
                        R.id.fragment_container,
                        creditBalanceFragment,
                        creditBalanceFragment::class.simpleName
                )
            }
        }
        // A null name means the entry can only be popped by position, not by name.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * Acts only when the container's fragment implements IOnBackPressed and reports true. super is
     * never called, so the back key neither pops the fragment back stack nor closes the activity
     * on its own.
     */
    override fun onBackPressed() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (currentFragment is IOnBackPressed) {
            if (currentFragment.onBackPressed()) {
                // The container is queried again because the fragment's own back handling may have
                // changed it. From the dashboard the press leaves the app;
                // elsewhere, selecting home runs the bottom bar listener, which commits the
                // dashboard.
                if ((supportFragmentManager.findFragmentById(R.id.fragment_container) is DashboardWebFragment))
                    finish()
                else
                    findViewById<BottomNavigationView>(R.id.bottom_navigation_menu).selectedItemId = R.id.action_home
            }
        }
    }

    // Same back handling as onBackPressed()
    fun back() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (currentFragment is IOnBackPressed) {
            if (currentFragment.onBackPressed()) {
                if ((supportFragmentManager.findFragmentById(R.id.fragment_container) is DashboardWebFragment))
                    finish()
                else
                    findViewById<BottomNavigationView>(R.id.bottom_navigation_menu).selectedItemId = R.id.action_home
            }
        }
    }

    /**
     * This is overridden so this data can be used by the web client's chooser
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This is the tag of the last fragment in the manager, which after an add is the one on
        // top, set from the class simple name at commit time.
        val fragment = getCurrentFragment()
        if (fragment != accountFragment.javaClass.simpleName) { // Account fragment doesn't use webview
            // A null tag from getCurrentFragment finds no fragment, so the result is dropped.
            val webFragment = supportFragmentManager.findFragmentByTag(fragment)
            if (webFragment != null)
                (webFragment as WebViewFragment).webChromeClient.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Returns the tag of the last fragment in the fragment manager's list,
     * or null if it can't be read.
     */
    internal fun getCurrentFragment(): String? {
        // The last element/fragment
        return try {
            // last() throws NoSuchElementException when no fragment is present, and the catch
            // turns that into null.
            supportFragmentManager.fragments.last().tag
        }catch (e:Exception){
            null
        }
    }
}
