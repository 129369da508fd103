/*
 * Stores the chosen UI language in the default shared preferences, applies it to a Context's
 * resources, and picks between English and Arabic values by that stored language. setLocale
 * re-reads the stored code, defaulting to "en", and passes it through setNewLocale. That method
 * saves the code before building the localized Context. On newer platforms the change only shows
 * through the returned Context.
 */
package `in`.torrefen.gogarages.utils

import android.content.Context
import android.content.res.Configuration
import android.os.Build

import androidx.preference.PreferenceManager

import java.util.Locale

object LocaleManager {
    const val KEY_LANG = "app_lang"

    fun setLocale(c: Context): Context {
        return setNewLocale(c, getLanguage(c))
    }

    fun setNewLocale(c: Context, language: String): Context {
        persistLanguage(c, language)
        return updateResources(c, language)
    }

    fun getLanguage(c: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(KEY_LANG, "en") ?: "en"
    }

    private fun persistLanguage(c: Context, language: String) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(KEY_LANG, language).apply()
    }

    private fun updateResources(c: Context, language: String): Context {
        var context = c
        val locale = Locale(language)
        // Also changes the process-wide default Locale, so later formatting outside these
        // resources follows the chosen language.
        Locale.setDefault(locale)

        val res = context.resources
        val config = res.configuration

        val newConfig = Configuration(config)
        // From API 17 a new configuration Context is built and returned; below that, the shared
        // Resources are changed in place and the same Context comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            newConfig.setLocale(locale)
            context = c.createConfigurationContext(newConfig)
        } else {
            newConfig.locale = locale
            res.updateConfiguration(newConfig, res.displayMetrics)
        }
        return context
    }

    /**
     * Only "ar" selects the Arabic value; any other stored code, e.g. "fr", falls through to the
     * English one, as in getVisibility below.
     */
    fun getText(c: Context, en: String?, ar: String?): String? {
        return when (getLanguage(c)) {
            "ar" -> ar
            "en" -> en
            else -> en
        }
    }

    fun getVisibility(c: Context, en: Int, ar: Int): Int {
        return when (getLanguage(c)) {
            "en" -> en
            "ar" -> ar
            else -> en
        }
    }

}
