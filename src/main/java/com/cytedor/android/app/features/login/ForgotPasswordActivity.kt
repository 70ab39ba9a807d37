/*
 * Reads one email address, checks it on the device and only then asks the view model to post it. A
 * coroutine bound to the activity's lifecycle collects the view model's state and turns each value
 * into spinner visibility and, for Success or Error, a snackbar. The click handler and the
 * collector never call each other: the state flow is their only link.
 */
package com.cytedor.android.app.features.login

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.lifecycleScope
import com.cytedor.android.app.R
import com.cytedor.android.app.core.AiBuilderActivity
import com.cytedor.android.app.features.login.state.ForgotPasswordState
import com.cytedor.android.app.features.login.viewModel.ForgotPasswordViewModel
import com.cytedor.android.app.utils.Utility
import kotlinx.coroutines.launch

/**
 * Asks the portal for a password reset link. ForgotPasswordViewModel's state drives the spinner
 * and the snackbar.
 */
class ForgotPasswordActivity : AiBuilderActivity(), View.OnClickListener {
    /**
     * viewModels scopes the instance to the activity, so the same view model and its current state
     * outlive a configuration change.
     */
    private val viewModel by viewModels<ForgotPasswordViewModel>()

    override fun setLayoutView(): Int = R.layout.activity_forgot_password

    override fun initialize(savedInstanceState: Bundle?) {
        findViewById<AppCompatButton>(R.id.forgot_password_button).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.forgot_password_screen_back).setOnClickListener(this)
        // collect does not return while the flow is active, so it needs its own coroutine;
        // lifecycleScope cancels it when the activity is destroyed.
        lifecycleScope.launch { listenToForgotPassword() }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.forgot_password_screen_back -> onBackPressed()
            R.id.forgot_password_button -> {
                Utility.hideKeyboard(this)
                val email = findViewById<EditText>(R.id.forgot_password_email_edit_text).text.toString()
                // An address that fails the check stops here with a snackbar, and nothing is sent.
                if (Utility.isValidEmail(email)) {
                    viewModel.postRequest(email)
                } else {
                    showMessage("Please enter a valid email")
                }
            }
        }
    }

    private suspend fun listenToForgotPassword() {
        viewModel.forgotPasswordState.collect {
            // Visibility is set again on every emitted state, so moving from Loading to any other
            // value hides the spinner.
            findViewById<View>(R.id.forgot_password_progress_indicator).visibility =
                if (it == ForgotPasswordState.Loading) View.VISIBLE else View.GONE
            // States other than Success and Error show no message.
            when (it) {
                ForgotPasswordState.Success -> showMessage("A reset link has been sent to your email")
                is ForgotPasswordState.Error -> showMessage(it.message)
                else -> {}
            }
        }
    }

    private fun showMessage(message: String) {
        Utility.showSnackBar(findViewById<FrameLayout>(R.id.forgot_password_screen_parent_layout), message, this)
    }
}
