/*
 * Keeps the signed-in user's email, name, password and avatar in private SharedPreferences and
 * rebuilds a UserResult from them. saveUserData writes the values, isLoggedIn and getUserToken
 * read them back, and clear wipes both the preferences and the WebView cookie store.
 */
package com.cytedor.android.app.features.login.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager

import com.cytedor.android.app.features.login.data.models.UserResult

import java.util.Base64

class TokenRepository(context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A null result is ignored, leaving any saved user in place; apply() writes asynchronously.
     */
    fun saveUserData(data: UserResult?) {
        if(data != null){
            val editor = sharedPreferences.edit()
            // The password is stored Base64-encoded, e.g. "abc" becomes "YWJj", and getUserToken
            // decodes it back.
            val encodedPassword : String = Base64.getEncoder().encodeToString(data.password.toByteArray())
            editor.putString(KEY_EMAIL, data.email)
            editor.putString(KEY_USERNAME, data.name)
            editor.putString(KEY_PASSWORD, encodedPassword)
            editor.putString(KEY_AVATAR, data.avatar)
            editor.apply()
        }
    }

    fun clear() {
        val editor = sharedPreferences.edit()
        editor.clear()
        editor.apply()
        // Cookies are cleared along with preferences, and flush() pushes the removal to persistent
        // storage.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    fun isLoggedIn(): Boolean {
        val email = sharedPreferences.getString(KEY_EMAIL, null)
        val username = sharedPreferences.getString(KEY_USERNAME, null)
        val password = sharedPreferences.getString(KEY_PASSWORD, null)
        // Any one of the three values being non-empty counts as logged in; avatar is not checked.
        return !email.isNullOrEmpty() || !username.isNullOrEmpty() || !password.isNullOrEmpty()
    }
    fun getUserToken(): UserResult? {
        val decoder = Base64.getDecoder()
        val email = sharedPreferences.getString(KEY_EMAIL, null)
        val username = sharedPreferences.getString(KEY_USERNAME, null)
        val avatar = sharedPreferences.getString(KEY_AVATAR, null)

        val password = sharedPreferences.getString(KEY_PASSWORD, null)

        // Returns null when nothing is stored; avatar may stay null, while email and username are
        // force-unwrapped.
        return if (!isLoggedIn()) null else UserResult(email = email!!, name = username!!, password = String(
            decoder.decode(password)), avatar = avatar)
    }

    companion object {
        private const val SHARED_PREFS_NAME = "MyLoginTokenPrefs"
        private const val KEY_EMAIL = "emailToken"
        private const val KEY_USERNAME = "usernameToken"
        private const val KEY_PASSWORD = "passwordToken"
        private const val KEY_AVATAR = "avatarToken"
    }
}
