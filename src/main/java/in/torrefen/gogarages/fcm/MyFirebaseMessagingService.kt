/*
 * Receives Firebase Cloud Messaging events. An incoming message whose title and body are both
 * non-empty is shown as a high-priority system notification that opens MainActivity. Each new
 * registration token is posted to the app's server. The post is skipped when the token equals the
 * stored one and a shared-preferences flag says it was already sent. The flag is cleared before
 * each post and set back to true only when the JSON reply has success equal to "true".
 */
package `in`.torrefen.gogarages.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.ui.activities.MainActivity
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.PreferenceUtils
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)

        // Messages with no notification payload, or with a null or empty title or body, are
        // ignored, so data-only messages show nothing.
        if (remoteMessage?.notification?.title != null && !remoteMessage.notification!!.title.isNullOrEmpty()
                && remoteMessage.notification?.body != null && !remoteMessage.notification!!.body.isNullOrEmpty()) {
            displayNotification(applicationContext, remoteMessage.notification!!.title!!, remoteMessage.notification!!.body!!)
        }
    }

    override fun onNewToken(token: String?) {
        super.onNewToken(token)

        sendRegistrationToServer(token)
    }

    /**
     * Null tokens are dropped. Example: if the stored token is "abc", the sent flag is true and
     * "abc" arrives again, the method returns at once; if "xyz" arrives, or the flag is false, a
     * new post is made.
     */
    private fun sendRegistrationToServer(token: String?) {
        if (token == null) return

        val sharedPreferences = PreferenceUtils.getSharedPreferences(applicationContext)
        val currentFcmToken = sharedPreferences.getString("FCM_TOKEN", null)
        val isSent = sharedPreferences.getBoolean("FCM_TOKEN_SENT_TO_SERVER", false)

        if (token == currentFcmToken && isSent) {
            return
        } else {
            // Clearing the flag first means that if the request fails or the reply lacks success
            // "true", the next token callback will try again.
            sharedPreferences.edit().putBoolean("FCM_TOKEN_SENT_TO_SERVER", false).apply()

            val requestQueue = Volley.newRequestQueue(applicationContext)

            val url = "${AppUtils.API_URL}app/App_fcm_register.php"

            val deviceId = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)

            val params = hashMapOf(
                    "device_type" to "android",
                    "device_id" to deviceId,
                    "device_registration_id" to token
            )

            val request: StringRequest = object : StringRequest(Request.Method.POST, url, Response.Listener { response ->
                if (!TextUtils.isEmpty(response)) {
                    val responseJson = JSONObject(response)

                    if (responseJson.getString("success") == "true") {
                        sharedPreferences.edit().putBoolean("FCM_TOKEN_SENT_TO_SERVER", true).apply()
                    }
                }
            }, Response.ErrorListener {}) {
                // Volley sends this map as the form-encoded body of the POST.
                @Throws(AuthFailureError::class)
                override fun getParams(): Map<String, String>? {
                    return params
                }
            }

            // The tag groups this request so it can be cancelled by tag on its queue.
            request.tag = "FCM_TOKEN"

            requestQueue.add(request)
        }
    }

    private fun displayNotification(context: Context, title: String, body: String) {
        val intent = Intent(context, MainActivity::class.java)
        // FLAG_CANCEL_CURRENT with the fixed request code 100 replaces any earlier pending intent
        // with the same code, so only the latest notification's tap target stays valid.
        val resultIntent = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val notificationManager = NotificationManagerCompat.from(context)

        // Notification channels exist only from Android O, and creating the same channel id again
        // on every call is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.description = CHANNEL_DESC
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(resultIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()

        // The fixed id 1 means each new notification replaces the previous one rather than
        // stacking.
        notificationManager.notify(1, notification)
    }

    companion object {
        const val CHANNEL_ID = "gogarage"
        private const val CHANNEL_NAME = "Go Garage"
        private const val CHANNEL_DESC = "Go Garage notifications"
    }
}
