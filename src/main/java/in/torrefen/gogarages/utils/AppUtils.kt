/*
 * Holds app-wide constants and login-state helpers that use the default shared preferences, plus
 * one keyboard helper. setLogin writes the username and login flag that isLogin reads back. Its
 * "username" key is the same entry that PreferenceUtils reads and writes, so both objects share
 * one stored name.
 */
package `in`.torrefen.gogarages.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.preference.PreferenceManager

object AppUtils {
    // The backend's base URL; the system property "gogarages.api_url" points it elsewhere (a local backend).
    val API_URL = System.getProperty("gogarages.api_url", "https://service.example/");
    /**
     * Word-bounded match of a local part, an "@", a domain, and a final suffix of two to four
     * letters.
     */
    val regEx =
        "\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}\\b"

    val KEY_LOGIN = "login"
    val KEY_USERNAME = "username"
    val KEY_PASSWORD = "password"

    fun isLogin(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_LOGIN, false)
    }

    /**
     * Runs three separate synchronous commits; the returned Boolean reports only the last one,
     * which writes the login flag.
     */
    fun setLogin(context: Context, login: Boolean, username: String, password: String): Boolean {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
            KEY_USERNAME, username).commit()
        // The password is not kept on the device; a plain copy from before is removed.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KEY_PASSWORD).commit()
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
            KEY_LOGIN, login).commit()

    }

    fun hideKeyboard(activity: Activity) {
        // With no focused view there is no window token to hide from, so the method returns
        // quietly.
        val view: View = activity.currentFocus ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
