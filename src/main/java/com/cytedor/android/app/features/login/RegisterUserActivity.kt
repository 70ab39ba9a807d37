/*
 * Collects four sign-up fields, checks the username and then the email on the device and, if both
 * pass, hands all four to the view model. A lifecycle-bound coroutine collects the registration
 * state and turns it into spinner visibility and snackbar messages. Because the checks form an
 * else-if chain, only the first failing one is reported.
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
import com.cytedor.android.app.features.login.data.models.RegisterData
import com.cytedor.android.app.features.login.state.RegisterState
import com.cytedor.android.app.features.login.viewModel.RegisterViewModel
import com.cytedor.android.app.utils.Utility
import kotlinx.coroutines.launch

/**
 * Sign-up form. RegisterViewModel sends it to the portal; its state drives the spinner and the
 * snackbar.
 */
class RegisterUserActivity : AiBuilderActivity(), View.OnClickListener {
    /**
     * viewModels scopes the instance to the activity, so it and its state outlive a configuration
     * change.
     */
    private val viewModel by viewModels<RegisterViewModel>()

    override fun setLayoutView(): Int = R.layout.activity_register_user

    override fun initialize(savedInstanceState: Bundle?) {
        findViewById<AppCompatButton>(R.id.register_button).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.register_screen_back).setOnClickListener(this)
        // collect keeps running, so it gets its own coroutine, which lifecycleScope cancels when
        // the activity is destroyed.
        lifecycleScope.launch { listenToRegister() }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.register_screen_back -> onBackPressed()
            R.id.register_button -> {
                Utility.hideKeyboard(this)
                val username = findViewById<EditText>(R.id.register_username_edit_text).text.toString()
                val email = findViewById<EditText>(R.id.register_email_edit_text).text.toString()
                // The password and its confirmation are neither compared nor checked here; they
                // reach the view model exactly as typed.
                val password = findViewById<EditText>(R.id.register_password_edit_text).text.toString()
                val confirmPassword = findViewById<EditText>(R.id.register_confirm_password_edit_text).text.toString()
                // With both username and email invalid, only the username message shows, since the
                // chain stops at the first failure.
                if (!Utility.isValidAlphaNumeric(username)) {
                    showMessage("Username may only hold letters and digits")
                } else if (!Utility.isValidEmail(email)) {
                    showMessage("Please enter a valid email")
                } else {
                    viewModel.register(RegisterData(username, email, password, confirmPassword))
                }
            }
        }
    }

    private suspend fun listenToRegister() {
        viewModel.registerState.collect {
            // Recomputed on every state, so any state after Loading hides the spinner.
            findViewById<View>(R.id.register_progress_indicator).visibility =
                if (it == RegisterState.Loading) View.VISIBLE else View.GONE
            when (it) {
                // Success only reports; this screen does not close itself.
                RegisterState.Success -> showMessage("Successfully registered, you can log in now")
                is RegisterState.Error -> showMessage(it.message)
                else -> {}
            }
        }
    }

    private fun showMessage(message: String) {
        Utility.showSnackBar(findViewById<FrameLayout>(R.id.register_screen_parent_layout), message, this)
    }
}
