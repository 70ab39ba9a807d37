package com.cytedor.android.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.cytedor.android.app.features.dashboard.DashboardActivity
import com.cytedor.android.app.features.login.ForgotPasswordActivity
import com.cytedor.android.app.features.login.LoginActivity
import com.cytedor.android.app.features.login.RegisterUserActivity
import com.cytedor.android.app.features.login.ResetPasswordActivity
import com.cytedor.android.app.features.login.data.models.LoginData
import com.cytedor.android.app.features.login.data.repository.AuthRepository
import com.cytedor.android.app.features.login.data.repository.TokenRepository
import com.cytedor.android.app.features.login.state.CheckPasswordState
import com.cytedor.android.app.features.login.state.LoginState
import com.cytedor.android.app.features.login.viewModel.CheckTokenViewModel
import com.cytedor.android.app.features.login.viewModel.LoginViewModel
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInJobsTest : PortalTest() {

    private fun loginScreen() = launch(Intent(app, LoginActivity::class.java))

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun started() = nextStarted()?.component?.className

    private fun logIn(password: String): Activity {
        register()
        val activity = loginScreen()
        type(activity, R.id.login_email_id_edit_text, EMAIL)
        type(activity, R.id.login_password_edit_text, password)
        click(activity, R.id.login_button)
        return activity
    }

    @Test
    fun logInStoresTheUserAndOpensTheDashboard() {
        val activity = logIn(PASSWORD)
        waitUntil { TokenRepository(app).isLoggedIn() }
        assertEquals(PASSWORD, TokenRepository(app).getUserToken()!!.password)
        assertEquals(DashboardActivity::class.java.name, started())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val activity = logIn("wrong")
        waitUntil { snackbar(activity) != null }
        assertEquals("Invalid email or password", snackbar(activity))
        assertFalse(TokenRepository(app).isLoggedIn())
    }

    @Test
    fun loginButtonNeedsBothFields() {
        val activity = loginScreen()
        val button = activity.findViewById<Button>(R.id.login_button)
        type(activity, R.id.login_email_id_edit_text, EMAIL)
        assertFalse(button.isEnabled)
        type(activity, R.id.login_password_edit_text, PASSWORD)
        assertTrue(button.isEnabled)
        type(activity, R.id.login_email_id_edit_text, "")
        assertFalse(button.isEnabled)
    }

    @Test
    fun passwordToggleFocusStyleAndBack() {
        val activity = loginScreen()
        val password = activity.findViewById<EditText>(R.id.login_password_edit_text)
        click(activity, R.id.tvShowHidePassword)
        assertEquals("Hide", activity.findViewById<TextView>(R.id.tvShowHidePassword).text)
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)
        click(activity, R.id.tvShowHidePassword)
        assertEquals("Show", activity.findViewById<TextView>(R.id.tvShowHidePassword).text)
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        val frame = activity.findViewById<View>(R.id.login_password_layout)
        password.onFocusChangeListener.onFocusChange(password, true)
        assertEquals(R.drawable.rounded_edittext_focussed, shadowOf(frame.background).createdFromResId)
        password.onFocusChangeListener.onFocusChange(password, false)
        assertEquals(R.drawable.rounded_edittext_normal, shadowOf(frame.background).createdFromResId)
        click(activity, R.id.manual_login_screen_back)
        assertTrue(activity.isFinishing)
    }

    private fun googleSignIn(result: Intent?): Activity {
        val activity = loginScreen()
        click(activity, R.id.sign_in_button)
        val signIn = shadowOf(activity).nextStartedActivityForResult.intent
        assertTrue(signIn.component!!.className.endsWith("SignInHubActivity"))
        shadowOf(activity).receiveResult(signIn, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        return activity
    }

    @Test
    fun googleSignInSendsTheAccountAndOpensTheDashboard() {
        val account = GoogleSignInAccount.zaa("g-42", null, "grace@example.com", "Grace", null, null, null, 0L, "g-42", emptySet())
        googleSignIn(Intent().putExtra("googleSignInAccount", account))
        waitUntil { TokenRepository(app).isLoggedIn() }
        assertEquals("Grace", TokenRepository(app).getUserToken()!!.name)
        assertEquals(DashboardActivity::class.java.name, started())
    }

    @Test
    fun failedGoogleResultSendsNothing() {
        val activity = googleSignIn(null)
        idle()
        assertEquals(LoginState.Idle, ViewModelProvider(activity as FragmentActivity).get(LoginViewModel::class.java).loginState.value)
        // the newest screen started is still Google's, not the dashboard
        assertTrue(started()!!.endsWith("SignInHubActivity"))
        assertFalse(TokenRepository(app).isLoggedIn())
    }

    @Test
    fun registerFromTheLoginScreen() {
        click(loginScreen(), R.id.sign_up_with_email_text_view)
        val activity = launch(nextStarted()!!)
        assertTrue(activity is RegisterUserActivity)
        type(activity, R.id.register_username_edit_text, "grace")
        type(activity, R.id.register_email_edit_text, "grace.h@example.com")
        type(activity, R.id.register_password_edit_text, "pw12345")
        type(activity, R.id.register_confirm_password_edit_text, "pw12345")
        click(activity, R.id.register_button)
        waitUntil { snackbar(activity) == "Successfully registered, you can log in now" }
        click(activity, R.id.register_button)
        waitUntil { snackbar(activity) == "The email has already been taken" }
    }

    @Test
    fun forgotPasswordFromTheLoginScreen() {
        register()
        click(loginScreen(), R.id.login_forgot_password)
        val activity = launch(nextStarted()!!)
        assertTrue(activity is ForgotPasswordActivity)
        type(activity, R.id.forgot_password_email_edit_text, EMAIL)
        click(activity, R.id.forgot_password_button)
        waitUntil { snackbar(activity) == "A reset link has been sent to your email" }
        type(activity, R.id.forgot_password_email_edit_text, "nobody@example.com")
        click(activity, R.id.forgot_password_button)
        waitUntil { snackbar(activity) == "We can't find a user with that email address" }
    }

    /** Opens the reset link, once the portal has accepted its token. */
    private fun openResetLink(email: String): Activity {
        register(email)
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(resetLink(email))))
        assertTrue(activity is ResetPasswordActivity)
        val check = ViewModelProvider(activity as FragmentActivity).get(CheckTokenViewModel::class.java)
        waitUntil { check.checkTokenState.value == CheckPasswordState.Success }
        return activity
    }

    @Test
    fun resetLinkSetsANewPassword() {
        val activity = openResetLink("reset@example.com")
        type(activity, R.id.reset_password_edit_text, "fresh12")
        type(activity, R.id.reset_password_confirmation_edit_text, "fresh12")
        assertTrue(activity.findViewById<Button>(R.id.reset_password_button).isEnabled)
        click(activity, R.id.reset_password_button)
        waitUntil { activity.isFinishing }
        assertEquals(LoginActivity::class.java.name, started())
        val login = runBlocking { AuthRepository().login(LoginData("reset@example.com", "fresh12")) }
        assertEquals("success", login.body()!!.message)
    }

    @Test
    fun mismatchedPasswordsAreRefused() {
        val activity = openResetLink("mismatch@example.com")
        type(activity, R.id.reset_password_edit_text, "fresh12")
        type(activity, R.id.reset_password_confirmation_edit_text, "fresh13")
        assertFalse(activity.findViewById<Button>(R.id.reset_password_button).isEnabled)
        click(activity, R.id.reset_password_button)
        waitUntil { snackbar(activity) != null }
        assertEquals("Your password didn't match", snackbar(activity))
    }

    @Test
    fun badResetTokenLeadsToLogin() {
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(
            "https://client-portal.example/password/reset?token=bad&email=ada%40example.com")))
        waitUntil { activity.isFinishing }
        assertEquals("This password reset link is invalid or has expired.", snackbar(activity))
        assertEquals(LoginActivity::class.java.name, started())
    }
}
