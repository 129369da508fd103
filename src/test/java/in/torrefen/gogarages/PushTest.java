/*
 * Creates MyFirebaseMessagingService with Robolectric and calls its callbacks directly, without
 * involving Firebase. The test checks that a new token is sent to the backend's fcm records
 * together with the device id from secure settings and the device type, and that a notification
 * message posts notification 1, which opens MainActivity when tapped.
 */
package in.torrefen.gogarages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import com.google.firebase.messaging.RemoteMessage;
import in.torrefen.gogarages.fcm.MyFirebaseMessagingService;
import in.torrefen.gogarages.ui.activities.MainActivity;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 27: Firebase's service can't be reached, so the app's service is driven by its callbacks. */
public class PushTest extends AppTest {
    @Test
    public void newTokenIsRegisteredAndMessageNotifies() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID is set before the token arrives, and the record stored later must
        // carry this same value as its device_id.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Making the token unique with nanoTime keeps records from earlier runs from matching.
        String token = "token-" + System.nanoTime();
        service.onNewToken(token);
        waitFor(() -> backend.stored("fcm").stream().anyMatch(r -> token.equals(r.get("device_registration_id"))));
        Map<String, String> stored = backend.stored("fcm").stream()
                .filter(r -> token.equals(r.get("device_registration_id"))).findFirst().get();
        assertEquals("a1b2c3d4e5f60718", stored.get("device_id"));
        assertEquals("android", stored.get("device_type"));

        Bundle message = new Bundle(); // as FCM delivers a notification message
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Special deal");
        message.putString("gcm.n.body", "Car wash at half price today");
        // The notification is read right after this call with no wait, so the service must post it
        // before onMessageReceived returns.
        service.onMessageReceived(new RemoteMessage(message));
        // The message must be posted under notification id 1, since the lookup uses that id.
        Notification shown = shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Special deal", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Car wash at half price today", shown.extras.getString(Notification.EXTRA_TEXT));
        // The tap action is a PendingIntent whose saved intent has to target MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
