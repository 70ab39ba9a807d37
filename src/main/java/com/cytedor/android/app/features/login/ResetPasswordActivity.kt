/*
 * Handles a password-reset link by reading the token and email query parameters from the launching
 * intent's URI, prefilling the email field and asking CheckTokenViewModel to verify the token. Two
 * coroutines started in initialize collect the token-check and reset states. Only a token-check
 * Success attaches the click and text listeners, so the form stays inert until then. After that,
 * each edit re-runs isValid to enable or disable the button, and a click re-checks it before
 * posting ResetPasswordData. Either a reset Success or a token-check Error sends the user to
 * LoginActivity.
 */
package com.cytedor.android.app.features.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import com.cytedor.android.app.R
import com.cytedor.android.app.core.AiBuilderActivity
import com.cytedor.android.app.features.login.data.models.ResetPasswordData
import com.cytedor.android.app.features.login.state.CheckPasswordState
import com.cytedor.android.app.features.login.state.ResetPasswordState
import com.cytedor.android.app.features.login.viewModel.CheckTokenViewModel
import com.cytedor.android.app.features.login.viewModel.ResetPasswordViewModel
import com.cytedor.android.app.utils.Utility
import kotlinx.coroutines.launch

class ResetPasswordActivity  : AiBuilderActivity(), View.OnClickListener, TextWatcher{
    /**
     * Each flag is false while its field is masked, and every click on the matching toggle swaps
     * the transformation and then flips the flag.
     */
    private var isPasswordShown = false
    private var isPasswordConfirmationShow = false
    private val viewModel by viewModels<ResetPasswordViewModel>()
    private val checkViewModel by viewModels<CheckTokenViewModel>()

    override fun setLayoutView(): Int = R.layout.activity_reset_password

    /**
     * If the URI lacks either parameter, no token check is requested, and since listeners are
     * attached only on a token-check Success, nothing here wires up the buttons.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        intent.data?.let {
            val token = it.getQueryParameter("token")
            val email = it.getQueryParameter("email")
            if (token != null && email != null) {
                findViewById<EditText>(R.id.reset_email_edit_text).setText(email)
                checkViewModel.checkToken(token, email)
            }
        }

        // Collection starts right after checkToken is requested, within the same initialize call.
        listenToChanges()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.reset_password_screen_back -> onBackPressed()
            R.id.reset_password_button -> {
                Utility.hideKeyboard(this)
                // The token is read again from the intent, and the !! below depends on isValid
                // having already confirmed it is non-null.
                val token = intent.data?.getQueryParameter("token")
                val password = findViewById<EditText>(R.id.reset_password_edit_text)?.text.toString()
                val confirmPassword =  findViewById<EditText>(R.id.reset_password_confirmation_edit_text)?.text.toString()
                val email =  findViewById<EditText>(R.id.reset_email_edit_text)?.text.toString()
                if (isValid()) {
                    viewModel.postRequest(ResetPasswordData(email, password, confirmPassword, token!!))
                } else {
                    Utility.showSnackBar(findViewById<FrameLayout>(R.id.reset_password_screen_parent_layout), "Your password didn't match", this)
                }
            }
            R.id.reset_password_toggle -> {
                // For example, on the first click the flag is false, so the label becomes the hide
                // string and HideReturnsTransformationMethod shows the typed characters; the flag
                // then turns true and the next click masks the field again.
                if (!isPasswordShown) {
                    findViewById<AppCompatTextView>(R.id.reset_password_toggle)?.text = getString(R.string.hide)
                    findViewById<EditText>(R.id.reset_password_edit_text)?.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    findViewById<AppCompatTextView>(R.id.reset_password_toggle)?.text = getString(R.string.show)
                    findViewById<EditText>(R.id.reset_password_edit_text)?.transformationMethod = PasswordTransformationMethod.getInstance()
                }
                // This puts the cursor back at the end of the text after the transformation is
                // swapped.
                findViewById<EditText>(R.id.reset_password_edit_text)?.setSelection(findViewById<EditText>(R.id.reset_password_edit_text).text.length)
                isPasswordShown = !isPasswordShown
            }
            R.id.reset_password_confirmation_toggle -> {
                if (!isPasswordConfirmationShow) {
                    findViewById<AppCompatTextView>(R.id.reset_password_confirmation_toggle)?.text = getString(R.string.hide)
                    findViewById<EditText>(R.id.reset_password_confirmation_edit_text)?.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    findViewById<AppCompatTextView>(R.id.reset_password_confirmation_toggle)?.text = getString(R.string.show)
                    findViewById<EditText>(R.id.reset_password_confirmation_edit_text)?.transformationMethod = PasswordTransformationMethod.getInstance()
                }
                findViewById<EditText>(R.id.reset_password_confirmation_edit_text)?.setSelection(findViewById<EditText>(R.id.reset_password_confirmation_edit_text).text.length)
                // This mirrors the password toggle above but uses its own flag, so the two fields
                // are revealed independently.
                isPasswordConfirmationShow = !isPasswordConfirmationShow
            }
        }
    }

    // Requires token and email in the link, matching passwords and the link's email in the field
    private fun isValid(): Boolean {
        val token = intent.data?.getQueryParameter("token")
        val email = intent.data?.getQueryParameter("email")
        val password = findViewById<EditText>(R.id.reset_password_edit_text)?.text.toString()
        val confirmPassword =  findViewById<EditText>(R.id.reset_password_confirmation_edit_text)?.text.toString()
        val resetEmail =  findViewById<EditText>(R.id.reset_email_edit_text)?.text.toString()
        return (token != null && email != null && password == confirmPassword && resetEmail == email)
    }

    private fun listenToChanges() {
        // Each collector gets its own coroutine because collect suspends until its flow ends, so
        // two calls in one coroutine would hold back the second collector.
        lifecycleScope.launch { checkToken() }
        lifecycleScope.launch { resetPassword() }
    }

    private suspend fun resetPassword() {
        // Loading shows the progress indicator, Success and Error hide it, and Idle leaves it as
        // it is.
        viewModel.resetPasswordState.collect {
            when (it) {
                ResetPasswordState.Loading -> {
                    showLoading()
                }
                ResetPasswordState.Idle -> {}
                ResetPasswordState.Success -> {
                    Utility.showSnackBar(findViewById<FrameLayout>(R.id.reset_password_screen_parent_layout), "Successfully reset password", this)
                    hideLoading()
                    // A completed reset shows the message and then moves to the login screen.
                    startActivity(LoginActivity::class.java, true)
                }
                is ResetPasswordState.Error -> {
                    Utility.showSnackBar(findViewById<FrameLayout>(R.id.reset_password_screen_parent_layout), it.message, this)
                    hideLoading()
                }
            }
        }
    }

    private suspend fun checkToken() {
        // Only this state decides whether the form becomes usable.
        checkViewModel.checkTokenState.collect {
            when (it) {
                CheckPasswordState.Loading -> {
                    showLoading()
                }
                CheckPasswordState.Idle -> {}
                CheckPasswordState.Success -> {
                    // Listeners are attached only here, so the button, toggles and back arrow do
                    // nothing through this class until the token is accepted.
                    initializeClickListener()
                    initializeTextListener()
                    hideLoading()
                }
                is CheckPasswordState.Error -> {
                    Utility.showSnackBar(findViewById<FrameLayout>(R.id.reset_password_screen_parent_layout), it.message, this)
                    hideLoading()
                    // A rejected token shows the server's message and returns to login without
                    // enabling the form.
                    startActivity(LoginActivity::class.java, true)
                }
            }
        }
    }

    private fun initializeClickListener(){
        // All four views share this activity as their listener, and onClick tells them apart by
        // view id.
        findViewById<AppCompatButton>(R.id.reset_password_button).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.reset_password_screen_back).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.reset_password_toggle).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.reset_password_confirmation_toggle).setOnClickListener(this)
    }

    private fun initializeTextListener(){
        // All three fields are watched, so any edit, including to the email, updates the button's
        // enabled state.
        findViewById<EditText>(R.id.reset_password_edit_text).addTextChangedListener(this)
        findViewById<EditText>(R.id.reset_password_confirmation_edit_text).addTextChangedListener(this)
        findViewById<EditText>(R.id.reset_email_edit_text).addTextChangedListener(this)
    }

    private fun showLoading() {
        findViewById<View>(R.id.reset_password_sliding_progress_indicator)?.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        findViewById<View>(R.id.reset_password_sliding_progress_indicator)?.visibility = View.GONE
    }

    override fun beforeTextChanged(
        p0: CharSequence?,
        p1: Int,
        p2: Int,
        p3: Int
    ) {}

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

    /**
     * The button's enabled state follows isValid after each edit; before the first edit it keeps
     * whatever state it already has.
     */
    override fun afterTextChanged(p0: Editable?) {
        findViewById<AppCompatButton>(R.id.reset_password_button)
            .apply {
                isEnabled = isValid()
            }
    }
}
