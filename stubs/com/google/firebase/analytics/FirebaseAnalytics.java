/*
 * Stand-in für Firebase Analytics, das keine Registry anbietet: nur die Aufrufe der App,
 * die Bildschirmansicht wird ins Log geschrieben und nirgendwohin gesendet.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {

    public static FirebaseAnalytics getInstance(Context context) {
        // Returns a new object on every call, unlike Firebase, which returns one shared instance.
        return new FirebaseAnalytics();
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.i("FirebaseAnalytics", "screen_view " + screenName + " (" + screenClassOverride + ")");
    }
}
