/*
 * Wraps the default shared preferences for a registration id, the stored username, and a flag that
 * records whether the notify-all topic subscription was made. All writes go through apply, so they
 * are queued to disk in the background while in-memory reads see them at once.
 */
package `in`.torrefen.gogarages.utils

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import kotlin.jvm.JvmStatic

object PreferenceUtils {

    const val PREF_REGISTER_ID = "PREF_REGISTER_ID"
    const val PREF_IS_NOTIFY_ALL_TOPIC_SUBSCRIBED =
        "PREF_IS_NOTIFY_ALL_TOPIC_SUBSCRIBED"
    const val PREF_USER_NAME = "username"


    @JvmStatic
    fun getSharedPreferences(ctx: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

    fun setRegisterId(context: Context, id: String) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
            PREF_REGISTER_ID, id).apply()
    }

    fun getRegisterId(context: Context): String {
        // Returns "0" when no id has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_REGISTER_ID, "0") ?: "0"
    }

    fun setUserName(ctx: Context, userName: String) {
        getSharedPreferences(ctx).edit().putString(PREF_USER_NAME, userName).apply()
    }

    fun getUserName(ctx: Context): String {
        return getSharedPreferences(ctx).getString(PREF_USER_NAME, "") ?: ""
    }

    /**
     * Clears the whole default preference file, not just this object's keys, so the login flag,
     * username and saved language from the other helpers are removed too.
     */
    internal fun logout(context: Context) {
        val edt = getSharedPreferences(context).edit()
        edt.clear()
        edt.apply()
    }

    fun isNotifyAllTopicSubscribed(context: Context): Boolean {
        // Defaults to false until setNotifyAllTopicSubscribed has stored a value.
        return getSharedPreferences(context).getBoolean(
                PREF_IS_NOTIFY_ALL_TOPIC_SUBSCRIBED, false)
    }

    fun setNotifyAllTopicSubscribed(context: Context, subscribed: Boolean) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_NOTIFY_ALL_TOPIC_SUBSCRIBED, subscribed).apply()
    }
}
