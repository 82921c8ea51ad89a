/*
 * Turns each incoming push message into a posted notification whose tap reopens
 * MCIMainWebViewActivity at the message's URL, and stores each new push token in MCIPreferences
 * for the settings sync to send. onMessageReceived reads the title, body and URL through
 * FCMNotificationData, builds the launch intent, creates the channel where needed and then
 * notifies. clearAllNotifications cancels every notification the app has posted.
 */
package jp.quamerix.mobilecall;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.atomic.AtomicInteger;

import jp.quamerix.mobilecall.logic.MCIPreferences;

/**
 * Turns each push message into a notification that opens the web view.
 */
public class FCMMessagingService extends FirebaseMessagingService {

	private static final String CHANNEL_ID = "mobilecall";
	/**
	 * Gives each message its own notification id and PendingIntent request code. Starting from
	 * zero, the first message gets 1 and the second 2, so while the process lives a new
	 * notification does not replace an earlier one.
	 */
	private static final AtomicInteger notificationId = new AtomicInteger();

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		FCMNotificationData data = new FCMNotificationData(remoteMessage);
		Intent intent = new Intent(this, MCIMainWebViewActivity.class);
		// CLEAR_TOP together with SINGLE_TOP hands the intent to a web view that is already on top
		// through onNewIntent, instead of stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("isPush", true);
		intent.putExtra("url", data.getUrl());
		int id = notificationId.incrementAndGet();
		// Because the id is also the request code, each PendingIntent is distinct.
		// FLAG_UPDATE_CURRENT therefore cannot overwrite the URL extra of an earlier notification
		// that is still showing.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O on. Creating a channel with an id that already exists
		// does not add a second one, so this runs on every message.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		manager.notify(id, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(data.getTitle())
				.setContentText(data.getBody())
				.setAutoCancel(true)
				.setContentIntent(pendingIntent)
				.build());
	}

	@Override
	public void onNewToken(String token) {
		// Sent to the server with the user settings (MCIAppLogic.saveUserSettings).
		MCIPreferences.getInstance(this).setString("kMCIPreferencesPushToken", token);
	}

	public static void clearAllNotifications(Context context) {
		NotificationManagerCompat.from(context).cancelAll();
	}
}
