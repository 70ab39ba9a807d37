/*
 * Builds the account screen: it labels the rows, shows either a logged-in view (name, avatar,
 * extra settings) or a login prompt, and routes every tap through one onClick. Login state comes
 * from TokenRepository, which initialize must create before anything reads it. Most rows open a
 * web-view fragment in the parent's fragment_container, but only when the user is logged in;
 * otherwise LoginRequiredActivity is started instead. Share and rate-us hand off to other apps
 * with intents. Logout asks for confirmation, signs out of Google, clears the stored token and
 * restarts at LoginActivity.
 */
package com.cytedor.android.app.features.account

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.cytedor.android.app.R
import com.cytedor.android.app.core.AiBuilderFragment
import com.cytedor.android.app.core.WebViewFragment
import com.cytedor.android.app.features.dashboard.webview.ActivityFeedWebFragment
import com.cytedor.android.app.features.dashboard.webview.AffiliatesWebFragment
import com.cytedor.android.app.features.dashboard.webview.AuthKeyWebFragment
import com.cytedor.android.app.features.dashboard.webview.CartWebFragment
import com.cytedor.android.app.features.dashboard.webview.CreditBalanceWebFragment
import com.cytedor.android.app.features.dashboard.webview.DashboardWebFragment
import com.cytedor.android.app.features.dashboard.webview.DeviceWebFragment
import com.cytedor.android.app.features.dashboard.webview.DomainAccountFragment
import com.cytedor.android.app.features.dashboard.webview.DomainsWebFragment
import com.cytedor.android.app.features.dashboard.webview.InvoicesWebFragment
import com.cytedor.android.app.features.dashboard.webview.MessageLogWebFragment
import com.cytedor.android.app.features.dashboard.webview.ProfileWebFragment
import com.cytedor.android.app.features.dashboard.webview.SupportWebFragment
import com.cytedor.android.app.features.dashboard.webview.TicketsWebFragment
import com.cytedor.android.app.features.login.LoginActivity
import com.cytedor.android.app.features.login.LoginRequiredActivity
import com.cytedor.android.app.features.login.data.repository.TokenRepository

class AccountFragment : AiBuilderFragment(), View.OnClickListener {
    /**
     * Source of login state and user data for the whole screen. It is only assigned by
     * initializeToken, and every click path and checkTokenAvailability read it.
     */
    private lateinit var tokenRepository: TokenRepository
    /**
     * Instances built once in initialize. onClick reuses the dashboard, domains, accounts,
     * profile, support and premium ones, while the affiliates, activity, credit, invoices and
     * tickets rows build a new fragment on each click.
     */
    private lateinit var dashboardFragment: DashboardWebFragment
    private lateinit var domainsWebFragment: DomainsWebFragment
    private lateinit var domainAccountFragment: DomainAccountFragment
    private lateinit var deviceFragment: DeviceWebFragment
    private lateinit var profileFragment: ProfileWebFragment
    private lateinit var subscriptionFragment: CartWebFragment
    private lateinit var invoicesFragment: InvoicesWebFragment
    private lateinit var affiliatesFragment: AffiliatesWebFragment
    private lateinit var ticketsFragment: TicketsWebFragment
    private lateinit var creditBalanceFragment: CreditBalanceWebFragment
    private lateinit var activityFeedFragment: ActivityFeedWebFragment
    private lateinit var messageLogFragment: MessageLogWebFragment
    private lateinit var supportFragment: SupportWebFragment
    private lateinit var authKeyFragment: AuthKeyWebFragment

    override fun setLayoutView(): Int {
        return R.layout.fragment_account
    }

    /**
     * All the helpers below call requireView(), so this needs the fragment's view to exist
     * already.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        dashboardFragment = DashboardWebFragment()
        domainsWebFragment = DomainsWebFragment()
        domainAccountFragment = DomainAccountFragment()
        deviceFragment = DeviceWebFragment()
        profileFragment = ProfileWebFragment()
        subscriptionFragment = CartWebFragment()
        invoicesFragment = InvoicesWebFragment()
        ticketsFragment = TicketsWebFragment()
        affiliatesFragment = AffiliatesWebFragment()
        activityFeedFragment = ActivityFeedWebFragment()
        creditBalanceFragment = CreditBalanceWebFragment()
        messageLogFragment = MessageLogWebFragment()
        supportFragment = SupportWebFragment()
        authKeyFragment = AuthKeyWebFragment()

        // The order matters: the repository must exist before the login check, and
        // initializeTextViews sets the default login label that checkTokenAvailability then
        // overwrites to match the real state.
        initializeToken()
        initializeTextViews()
        initializeClickListener()
        checkTokenAvailability()
    }

    @SuppressLint("SetTextI18n")
    fun checkTokenAvailability() {
        if (tokenRepository.isLoggedIn()) {
            requireView().findViewById<AppCompatImageView>(R.id.settings_login_sign_up_icon)
                .setImageResource(R.drawable.ic_logout)
            requireView().findViewById<AppCompatTextView>(R.id.settings_login_sign_up_text).text =
                getString(R.string.log_out)
            requireView().findViewById<Button>(R.id.btnLoginSignUp).text =
                getString(R.string.log_out)
            requireView().findViewById<TextView>(R.id.tvAccountName).text =
                tokenRepository.getUserToken()?.name

            requireView().findViewById<LinearLayout>(R.id.logged_in_settings).visibility =
                View.VISIBLE
            setPfpImage()
        } else {
            requireView().findViewById<LinearLayout>(R.id.logged_in_settings).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvAccountName).text  = getString(R.string.log_in)
            requireView().findViewById<AppCompatTextView>(R.id.settings_login_sign_up_text).text =
                getString(R.string.login_sign_up)
            requireView().findViewById<Button>(R.id.btnLoginSignUp).text =
                getString(R.string.login_sign_up)
        }
    }

    /**
     * Needs a logged-in user, because getUserToken() is force-unwrapped, so it is only called from
     * the logged-in branch. The stored avatar wins; without one, a generated-avatar address is
     * built from the encoded name, for example "Ana Lee" becomes "Ana%20Lee".
     */
    private fun setPfpImage() {
        val user = tokenRepository.getUserToken()!!
        val defaultProfileImageUrl = "https://ui-avatars.com/api/?name=${Uri.encode(user.name)}"

        val imageUrl: String = user.avatar ?: defaultProfileImageUrl

        // Glide is bound to the image view's context. The gray person icon shows until the load
        // finishes, and the picture is center-cropped to fill the view.
        Glide.with(requireView().findViewById<AppCompatImageView>(R.id.profile_icon_image_view).context)
            .load(imageUrl)
            .centerCrop()
            .placeholder(R.drawable.ic_person_gray)
            .into(requireView().findViewById<AppCompatImageView>(R.id.profile_icon_image_view))
    }

    /**
     * The repository is only created when the fragment is attached, because requireContext() would
     * throw otherwise.
     */
    private fun initializeToken() {
        if (activity != null) {
            tokenRepository = TokenRepository(requireContext())
        }
    }

    /**
     * Every view is given this fragment as its listener, so onClick decides what each one does by
     * its id.
     */
    private fun initializeClickListener() {
        requireView().findViewById<Button>(R.id.btnLoginSignUp).setOnClickListener(this)
        requireView().findViewById<View>(R.id.go_premium_button).setOnClickListener(this)

        requireView().findViewById<LinearLayoutCompat>(R.id.settings_login_sign_up_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.settings_account_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.dashboard_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.domains_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.accounts_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.invoices_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.settings_support_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.tickets_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.affiliates_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.activity_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.credit_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.settings_rate_us)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.settings_share)
            .setOnClickListener(this)
    }

    @SuppressLint("SetTextI18n")
    private fun initializeTextViews() {
        requireView().findViewById<AppCompatTextView>(R.id.appCompatTextView).text =
            getString(R.string.my_account)
        requireView().findViewById<AppCompatTextView>(R.id.settings_rate_us_text).text =
            getString(R.string.rate_us)
        requireView().findViewById<AppCompatTextView>(R.id.settings_share_text).text =
            getString(R.string.share)
        requireView().findViewById<AppCompatTextView>(R.id.settings_support_text).text =
            getString(R.string.support)
        requireView().findViewById<AppCompatTextView>(R.id.settings_transaction_text).text =
            getString(R.string.transaction)
        requireView().findViewById<AppCompatTextView>(R.id.settings_my_ads_text).text =
            getString(R.string.my_ads)
        requireView().findViewById<AppCompatTextView>(R.id.settings_support_text).text =
            getString(R.string.support)
        requireView().findViewById<AppCompatTextView>(R.id.settings_account_settings_text).text =
            "Manage Profile"
        requireView().findViewById<AppCompatTextView>(R.id.settings_login_sign_up_text).text =
            getString(R.string.login_sign_up)
        requireView().findViewById<AppCompatTextView>(R.id.appCompatTextView).text =
            getString(R.string.my_account)
    }

    /**
     * Dispatches on the id of the tapped view. A null view or an unlisted id matches no branch and
     * does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            // The same row and button toggle: when logged in they ask to log out, otherwise they
            // open the login screen.
            R.id.settings_login_sign_up_frame, R.id.btnLoginSignUp ->
                if (tokenRepository.isLoggedIn()) {
                    showLogoutAlertDialog()
                } else {
                    startActivity(LoginActivity::class.java, false)
                }

            R.id.affiliates_settings_frame -> commitButLogged(AffiliatesWebFragment())
            R.id.activity_settings_frame -> commitButLogged(ActivityFeedWebFragment())
            R.id.credit_settings_frame -> commitButLogged(CreditBalanceWebFragment())

            R.id.invoices_settings_frame -> commitButLogged(InvoicesWebFragment())
            R.id.settings_account_settings_frame -> commitButLogged(profileFragment)
            R.id.tickets_settings_frame -> commitButLogged(TicketsWebFragment())
            R.id.accounts_settings_frame -> commitButLogged(domainAccountFragment)
            R.id.domains_settings_frame -> commitButLogged(domainsWebFragment)
            R.id.dashboard_settings_frame -> commitButLogged(dashboardFragment)
            // Shares a plain-text message with the store link for this app's package. If the
            // context is gone, the package part is empty.
            R.id.settings_share -> {
                val appPackageName: String = context?.packageName ?: ""
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(
                        Intent.EXTRA_TEXT, "Hey Check out this Great app:" +
                                Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                    )
                    type = "text/plain"
                }
                // Wrapping the intent in a chooser makes the system show a target picker every
                // time, titled "Share To:".
                val shareIntent = Intent.createChooser(sendIntent, "Share To:")
                startActivity(shareIntent)
            }

            R.id.settings_support_frame -> commitButLogged(supportFragment)
            // Tries the store app first through the market scheme. If no app can handle it, the
            // ActivityNotFoundException falls back to the same listing on the web.
            R.id.settings_rate_us -> {
                val uri: Uri = Uri.parse("market://details?id=" + (context?.packageName ?: ""))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + (context?.packageName ?: ""))
                        )
                    )
                }
            }

            // Applies the same login gate as commitButLogged, but inline, for the premium (cart)
            // fragment.
            R.id.go_premium_button -> {
                if (tokenRepository.isLoggedIn()) {
                    commitFragment(subscriptionFragment)
                } else {
                    startActivity(LoginRequiredActivity::class.java, false)
                }
            }
        }
    }

    /**
     * Login gate shared by most rows. Logged-out users are sent to LoginRequiredActivity and no
     * fragment is committed.
     */
    private fun commitButLogged(fragment: WebViewFragment) {
        if (tokenRepository.isLoggedIn()) {
            commitFragment(fragment)
        } else {
            startActivity(LoginRequiredActivity::class.java, false)
        }
    }

    /**
     * Replaces whatever is in the parent's fragment_container, tagged with the fragment's class
     * simple name. There is no addToBackStack, so Back does not return to this screen, and
     * commit() runs the swap asynchronously.
     */
    private fun commitFragment(fragment: WebViewFragment) {
        parentFragmentManager.beginTransaction().apply {
            replace(R.id.fragment_container, fragment, fragment::class.simpleName)
            commit()
        }
    }

    /**
     * Starts the Google sign-out and does not wait for it, since its completion listener is empty.
     * The local token is cleared right away, then LoginActivity is started and the host activity
     * finished.
     */
    private fun logoutUser() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        val mGoogleSignInClient = GoogleSignIn.getClient(this.context!!, gso)
        mGoogleSignInClient?.signOut()
            ?.addOnCompleteListener(context as Activity) {

            }

        tokenRepository.clear()
        startActivity(LoginActivity::class.java, true)
        activity?.finish()
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun showLogoutAlertDialog() {
        val builder = AlertDialog.Builder(this@AccountFragment.context!!)
        builder.apply {
            setTitle("")
            setMessage("Are you sure you want to log out")
            setPositiveButton("YES") { dialog, which ->
                dialog.dismiss()
                logoutUser()
            }
            setNegativeButton("NO") { dialog, _ ->
                dialog.dismiss()
            }
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
}
