/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which the registry does not
 * serve. It is a plain Service: the host hands a message in by starting the service with an intent
 * whose extras are the message (see RemoteMessage), and the message reaches onMessageReceived.
 * No connection to any push server is made.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
