/*
 * Robolectric tests of push handling. A message delivered to FCMMessagingService must post one
 * notification whose tap reopens the web view at the message's URL, and the badge link must clear
 * it. FCMNotificationData must read titles, bodies and status fields by the rules checked in the
 * second test.
 */
package jp.quamerix.mobilecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    @Test
    public void aMessageBecomesANotificationThatOpensItsServiceUrlAndBadgeClearsIt() throws Exception {
        String url = "https://app.service.example/html/order.html?id=7";
        Intent message = new Intent().putExtra("notification.title", " Arrived ").putExtra("notification.body", "Your car is here").putExtra("URL", url);
        // The message travels as the service's start intent, with its fields as extras.
        Robolectric.buildService(FCMMessagingService.class, message).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The title is sent with spaces around it but must show trimmed.
        assertEquals("Arrived", shadowOf(notification).getContentTitle().toString());
        assertEquals("Your car is here", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MCIMainWebViewActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("isPush", false));

        ActivityController<MCIMainWebViewActivity> web = webView(new Intent());
        // The web view is already running, so the tap's intent arrives through newIntent and must
        // load the URL from the message.
        web.newIntent(open);
        assertEquals(url, lastUrl(web.get()));

        link(web.get(), "appbridge://app?type=badge");
        // The badge bridge link cancels every notification, leaving none.
        assertEquals(0, shadowOf(manager).size());
    }

    /**
     * Builds the data from alternating key and value strings placed in the message's extras. An
     * odd count would index past the end of the array.
     */
    private static FCMNotificationData data(String... keysAndValues) {
        Bundle extras = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new FCMNotificationData(new RemoteMessage(extras));
    }

    @Test
    public void notificationDataRules() {
        // A title of spaces only gives way to the data field Title, which is returned untrimmed. A
        // Status of "TRUE" in capitals still reads as true, and a missing ReserveStatus reads as
        // 0.
        FCMNotificationData blankTitle = data("notification.title", "  ", "Title", " Data title ", "Body", "Data body", "Status", "TRUE");
        assertEquals(" Data title ", blankTitle.getTitle());
        assertEquals("Data body", blankTitle.getBody());
        assertEquals(Boolean.TRUE, blankTitle.getStatus());
        assertEquals(0, blankTitle.getReserveStatus());

        // A Status of "yes" reads as false, ReserveStatus "2" is parsed as 2, and
        // notification.body alone supplies the body.
        FCMNotificationData other = data("Status", "yes", "ReserveStatus", "2", "notification.body", "Notice");
        assertEquals(Boolean.FALSE, other.getStatus());
        assertEquals(2, other.getReserveStatus());
        assertEquals("Notice", other.getBody());
        // A message without Status gives null rather than false, and a ReserveStatus that is not a
        // number throws while the data is built.
        assertNull(data().getStatus());
        assertThrows(NumberFormatException.class, () -> data("ReserveStatus", "x"));
    }
}
