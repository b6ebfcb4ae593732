// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which no registry
// here serves. Nothing is reported anywhere: log lines and exceptions go to android.util.Log at
// VERBOSE (not through Timber, whose planted LogTree is what calls here).
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public void recordException(Throwable throwable) {
        Log.v(TAG, "recorded exception", throwable);
    }
}
