/*
 * Stand-in for the Adjust SDK's analytics entry point, which the registry does not serve: it sends
 * nothing and only logs each tracked event under the tag "Adjust".
 */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {

    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "trackEvent token=" + event.eventToken
                + (event.revenue != null ? " revenue=" + event.revenue + " " + event.currency : ""));
    }
}
