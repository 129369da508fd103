/*
 * Sets up the application process: the base context gets its locale and multidex support before
 * startup, then onCreate stores this object in the companion's instance, turns on Facebook event
 * logging, requests the Firebase instance ID and subscribes once to the "notifyAll" messaging
 * topic. Preferences record a successful subscription so later launches skip it. Each
 * configuration change reapplies the locale.
 */
package `in`.torrefen.gogarages

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import androidx.multidex.MultiDex
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import `in`.torrefen.gogarages.utils.LocaleManager
import `in`.torrefen.gogarages.utils.PreferenceUtils

class App : Application() {

    var shownVersionUpdate: Boolean = false

    override fun onCreate() {
        super.onCreate()
        instance = this

        AppEventsLogger.activateApp(this)
        val instanceId = FirebaseInstanceId.getInstance()

        instanceId.instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                // Failure is only logged; startup continues either way.
                Log.w(App.TAG, "getInstanceId failed", task.exception)
            }
        }

        // The flag is set only after a successful subscription, so a failed attempt is retried on
        // the next launch.
        if(!PreferenceUtils.isNotifyAllTopicSubscribed(this)) {
            FirebaseMessaging.getInstance().subscribeToTopic("notifyAll").addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    PreferenceUtils.setNotifyAllTopicSubscribed(this, true)
                }
            }
        }
    }

    override fun attachBaseContext(base: Context) {
        // The context from LocaleManager is the one attached, so its locale is in place before any
        // resources load.
        super.attachBaseContext(LocaleManager.setLocale(base))
        MultiDex.install(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.setLocale(this)
    }

    companion object {
        // Log Tag
        const val TAG = "App"

        /**
         * Stays null until onCreate runs.
         */
        var instance: App? = null


    }

}
