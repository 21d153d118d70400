/*
 * Feeds RemoteMessage bundles to MyFireBaseMessagingService.onMessageReceived and reads back what
 * the NotificationManager shadow holds. A bundle with gcm.n. notification keys is posted with its
 * body but not its own title, and opens ActivitySplash. A bundle whose "data" JSON has title and
 * message is posted with those two. A bundle of neither shape posts nothing.
 */
package com.tordaria.enkor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.tordaria.enkor.ui.ActivitySplash;
import com.tordaria.enkor.utilhelper.MyFireBaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * A new service is set up for every delivery, and the result is every notification the manager
     * holds, not just the newest; Robolectric resets shadows between tests.
     */
    private static List<Notification> deliver(Bundle message) {
        Robolectric.setupService(MyFireBaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void messagesBecomeNotificationsThatOpenTheApp() {
        Bundle notification = new Bundle();
        // Keys with the gcm.n. prefix are how RemoteMessage carries a notification payload, read
        // through getNotification(); the test expects the posted title to differ from the one sent
        // here.
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.title", "Ignored");
        notification.putString("gcm.n.body", "Call CL-1001 assigned");
        Notification posted = deliver(notification).get(0);
        assertEquals("Enkor", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Call CL-1001 assigned", posted.extras.getString(Notification.EXTRA_TEXT));
        // The content intent's saved Intent proves that tapping the notification launches
        // ActivitySplash.
        assertEquals(ActivitySplash.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        Bundle data = new Bundle();
        // Only title and message from this JSON are asserted; the other fields and the type entry
        // are present but not checked.
        data.putString("data", "{\"title\":\"New call\",\"message\":\"CL-1009 for you\",\"is_background\":false,"
                + "\"image\":\"\",\"timestamp\":\"2026-12-17 10:00:00\",\"payload\":{}}");
        data.putString("type", "call assigned, urgent");
        posted = deliver(data).get(0);
        assertEquals("New call", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("CL-1009 for you", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aDataMessageOfAnotherShapePostsNothing() {
        Bundle data = new Bundle();
        data.putString("other", "value");
        // A bundle with neither gcm.n. keys nor a data entry must leave the list empty.
        assertEquals(0, deliver(data).size());
    }
}
