package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics SDK, whose served versions lack onStartSession(Context,
 * String). It has just the members that the app calls, logs what it is given and sends nothing.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "onStartSession " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "logEvent " + eventId);
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.d(TAG, "onError " + errorId + ": " + message + " (" + errorClass + ")");
    }
}
