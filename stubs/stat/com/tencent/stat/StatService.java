package com.tencent.stat;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Tencent's analytics SDK (MTA), which no package registry serves.
 * It has only the members the app calls and records nothing beyond a log line.
 */
public class StatService {

    private static final String TAG = "StatService";

    public static void trackCustomEvent(Context context, String eventId, String arg) {
        Log.d(TAG, "event " + eventId + " " + arg);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }
}
