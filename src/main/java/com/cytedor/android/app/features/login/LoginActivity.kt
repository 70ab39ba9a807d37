/*
 * Signs a user in either with email and password or with a Google account, sending the credentials
 * to LoginViewModel and reacting to what its loginState flow emits. initialize builds the token
 * repository, starts collecting state, sets the screen texts and listeners, and then creates the
 * Google sign-in client. A Loading state shows the spinner. Every other state hides it, and a
 * Success state saves the user data and opens the dashboard. The login button is re-enabled or
 * disabled after each edit of either field, and a show/hide toggle switches password masking.
 */
package com.cytedor.android.app.features.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.cytedor.android.app.R
import com.cytedor.android.app.core.AiBuilderActivity
import com.cytedor.android.app.features.dashboard.DashboardActivity
import com.cytedor.android.app.features.login.data.models.GoogleLoginData
import com.cytedor.android.app.features.login.data.models.LoginData
import com.cytedor.android.app.features.login.data.models.UserResult
import com.cytedor.android.app.features.login.data.repository.TokenRepository
import com.cytedor.android.app.features.login.state.LoginState
import com.cytedor.android.app.features.login.viewModel.LoginViewModel
import com.cytedor.android.app.utils.Utility
import kotlinx.coroutines.launch

class LoginActivity : AiBuilderActivity(),
    View.OnClickListener,
    TextWatcher,
    View.OnFocusChangeListener {

    /**
     * Whether the password is shown as plain text; it starts false to match the "show" label and
     * the masked field, and it is flipped at the end of each toggle click.
     */
    private var isPasswordShown = false
    /**
     * Request code for the Google sign-in intent, so onActivityResult can pick this result out
     * from any others.
     */
    private val RC_SIGN_IN: Int = 1
    /**
     * Assigned in initialize before state collection starts; loginSuccess depends on it being set.
     */
    private lateinit var tokenRepository: TokenRepository
    private val viewModel: LoginViewModel by viewModels()
    /**
     * Stays null until the end of initialize; signIn dereferences it with !!.
     */
    private var mGoogleSignInClient: GoogleSignInClient? = null
    override fun setLayoutView(): Int = R.layout.activity_login

    /**
     * The repository is created before collection starts because a Success state calls
     * loginSuccess, which uses the repository.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        initializeTokenRepository()
        listenToState()
        initializeText()
        initializeListener()
        // Email is requested on top of the default options because onActivityResult reads
        // account.email.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

    }

    private fun initializeTokenRepository() {
        tokenRepository = TokenRepository(this)
    }

    override fun onStart() {
        super.onStart()
    }

    private fun listenToState() {
        // collect suspends for as long as the flow lives, so it runs in its own coroutine;
        // lifecycleScope cancels it when the activity is destroyed.
        lifecycleScope.launch {
            listenToLogin()
        }
    }

    private suspend fun listenToLogin() {
        // Only Loading shows the spinner. Idle, Error and Success all go through finishLoading,
        // which also hides the keyboard.
        viewModel.loginState.collect { state ->
            if (state == LoginState.Idle) {
                finishLoading()
            } else if (state == LoginState.Loading) {
                findViewById<View>(R.id.loadingSpinner).visibility = View.VISIBLE
            } else if (state is LoginState.Error) {
                finishLoading()
                // The error message is shown in a snackbar anchored to the screen's parent layout.
                Utility.showSnackBar(findViewById(R.id.login_screen_parent_layout), state.message, this)
            } else if (state is LoginState.Success) {
                finishLoading()
                loginSuccess(state.data)
            }
        }
    }




    private fun initializeListener() {
        // The Google button uses its own lambda instead of the shared onClick dispatch.
        findViewById<FrameLayout>(R.id.sign_in_button).setOnClickListener { signIn() }
        findViewById<AppCompatTextView>(R.id.sign_up_with_email_text_view).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.login_forgot_password).setOnClickListener(this)
        // Both fields share afterTextChanged, so an edit to either one re-checks whether the login
        // button is enabled.
        findViewById<EditText>(R.id.login_email_id_edit_text).addTextChangedListener(this)
        findViewById<EditText>(R.id.login_password_edit_text).addTextChangedListener(this)
        // Only the password field gets this listener, which is why onFocusChange doesn't check
        // which view it was given.
        findViewById<EditText>(R.id.login_password_edit_text).onFocusChangeListener = this
        findViewById<AppCompatButton>(R.id.login_button).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvShowHidePassword).setOnClickListener(this)
        findViewById<View>(R.id.manual_login_screen_back).setOnClickListener(this)

    }

    private fun signIn() {
        // Opens the Google account picker; the outcome comes back to onActivityResult tagged with
        // RC_SIGN_IN.
        val signInIntent: Intent = mGoogleSignInClient!!.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when the sign-in did not succeed; the catch below
                // only logs it, so no login is started and no state changes.
                val account = task.getResult(ApiException::class.java)
                val email = account?.email!!
                val name = account.displayName!!
                // The email, display name and Google account id go to the view model; whatever it
                // emits is handled in listenToLogin.
                viewModel.googleLogin(GoogleLoginData(email, name, account.id!!))
            } catch (e: ApiException) {
                Log.e("CHECKACCOUNT", "signInResult:failed " + e.stackTrace)
            }
        }
    }






    /**
     * Labels and hints are set here from string resources.
     */
    private fun initializeText() {
        findViewById<AppCompatTextView>(
            R.id.sign_up_with_email_text_view
        ).text = getString(R.string.sign_up_with_email)
        findViewById<AppCompatTextView>(
            R.id.log_in_with_email_title_text_view
        ).text = getString(R.string.login_with_email)
        findViewById<EditText>(
            R.id.login_email_id_edit_text
        ).hint = getString(R.string.email_only)
        findViewById<EditText>(
            R.id.login_password_edit_text
        ).hint = getString(R.string.password)
        findViewById<AppCompatTextView>(
            R.id.tvShowHidePassword
        ).text = getString(R.string.show)
        findViewById<AppCompatTextView>(
            R.id.login_forgot_password
        ).text = getString(R.string.forget_password)
        findViewById<AppCompatButton>(
            R.id.login_button
        ).text = getString(R.string.log_in)


    }

    override fun onClick(view: View?) {

        // Dispatches on the clicked view's id; a null view matches no branch.
        when (view?.id) {
            R.id.login_button -> {
                // Both fields are read as they stand at click time.
                loginUserToWebView(
                    findViewById<EditText>(
                        R.id.login_email_id_edit_text
                    ).text.toString(),
                    findViewById<EditText>(
                        R.id.login_password_edit_text
                    ).text.toString()
                )

            }
            R.id.manual_login_screen_back -> {
                onBackPressed()
            }

            R.id.sign_up_with_email_text_view -> {
                startActivity(RegisterUserActivity::class.java, false)
            }

            R.id.login_forgot_password -> {
                startActivity(ForgotPasswordActivity::class.java, false)
            }


            // On the first click the flag is false, so the label becomes "hide", the text is
            // unmasked and the flag turns true; the next click reverses each step.
            R.id.tvShowHidePassword -> {
                if (!isPasswordShown) {

                    findViewById<AppCompatTextView>(
                        R.id.tvShowHidePassword
                    ).text = getString(R.string.hide)
                    findViewById<EditText>(
                        R.id.login_password_edit_text
                    ).transformationMethod = HideReturnsTransformationMethod.getInstance()


                } else {
                    findViewById<AppCompatTextView>(
                        R.id.tvShowHidePassword
                    ).text = getString(R.string.show)


                    findViewById<EditText>(
                        R.id.login_password_edit_text
                    ).transformationMethod = PasswordTransformationMethod.getInstance()
                }
                // Moves the cursor back to the end of the text after the transformation method is
                // swapped.
                findViewById<EditText>(
                    R.id.login_password_edit_text
                ).setSelection(
                    findViewById<EditText>(
                        R.id.login_password_edit_text
                    ).text.length
                )

                isPasswordShown = !isPasswordShown
            }

        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    /**
     * The button is enabled only when Utility.hasText accepts both the email and the password
     * field; one empty field keeps it disabled.
     */
    override fun afterTextChanged(s: Editable?) {
        val loginButton = findViewById<AppCompatButton>(R.id.login_button)
        loginButton.isEnabled = (Utility.hasText(
            findViewById<EditText>(
                R.id.login_email_id_edit_text
            )
        )
                        && Utility.hasText(
            findViewById<EditText>(
                R.id.login_password_edit_text
            )
        ))

    }

    /**
     * Swaps the password container's background between focused and normal drawables.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            findViewById<ConstraintLayout>(R.id.login_password_layout).setBackgroundResource(
                R.drawable.rounded_edittext_focussed
            )
        } else {
            findViewById<ConstraintLayout>(R.id.login_password_layout).setBackgroundResource(
                R.drawable.rounded_edittext_normal
            )
        }
    }



    /**
     * Called for every non-loading state, so the spinner and keyboard are cleared on both success
     * and failure.
     */
    private fun finishLoading() {
        findViewById<View>(R.id.loadingSpinner).visibility = View.GONE
        Utility.hideKeyboard(this)
    }

    /**
     * User data is saved before the dashboard is started.
     */
    private fun loginSuccess(data: UserResult) {
        tokenRepository.saveUserData(data)
        startActivity(DashboardActivity::class.java, true)

    }


    /**
     * Wraps the email and password in LoginData and hands them to the view model.
     */
    private fun loginUserToWebView(emailID: String, password: String) {
        val data = LoginData(
            emailID,
            password
        )
        viewModel.login(data)

    }


}
