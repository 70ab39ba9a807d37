package com.cytedor.android.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.cytedor.android.app.features.login.data.models.ForgotPasswordData
import com.cytedor.android.app.features.login.data.models.RegisterData
import com.cytedor.android.app.features.login.data.models.UserResult
import com.cytedor.android.app.features.login.data.repository.AuthRepository
import com.cytedor.android.app.features.login.data.repository.TokenRepository
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import portal.PortalServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration

/**
 * Runs the portal stand-in from stubs/ on this machine and points the app's API at it.
 */
abstract class PortalTest {
    val app get() = RuntimeEnvironment.getApplication()

    /** A user that the portal knows, stored as signed in. */
    fun signIn(): UserResult {
        register()
        return UserResult(EMAIL, "Ada", PASSWORD, null).also { TokenRepository(app).saveUserData(it) }
    }

    fun register(email: String = EMAIL) = runBlocking { AuthRepository().register(RegisterData("Ada", email, PASSWORD, PASSWORD)) }

    /** The reset link that the portal prints when asked for one. */
    fun resetLink(email: String = EMAIL): String {
        val out = System.out
        val printed = ByteArrayOutputStream()
        System.setOut(PrintStream(printed, true))
        try {
            runBlocking { AuthRepository().forgotPassword(ForgotPasswordData(email)) }
        } finally {
            System.setOut(out)
        }
        return Regex("https://\\S+").find(printed.toString())!!.value
    }

    /** Starts the activity that the intent reaches through the manifest. */
    fun launch(intent: Intent): Activity {
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(info.name) as Class<Activity>
        // a frame passes, so that the screen is laid out
        return Robolectric.buildActivity(screen, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }

    fun launchApp() = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main thread until the answer from the portal has been handled. */
    fun waitUntil(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun snackbar(activity: Activity): String? =
        activity.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    companion object {
        const val EMAIL = "ada@example.com"
        const val PASSWORD = "secret1"
        private lateinit var portal: PortalServer

        @BeforeClass
        @JvmStatic
        fun startPortal() {
            portal = PortalServer(0)
            portal.start()
            System.setProperty("portal.api.url", portal.url())
        }

        @AfterClass
        @JvmStatic
        fun stopPortal() {
            portal.stop()
            System.clearProperty("portal.api.url")
        }
    }
}
