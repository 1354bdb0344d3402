/*
 * Logs each event with its parameters, sorted by key, at info level under tag FirebaseAnalytics,
 * where the library sends events to Firebase; getInstance ignores its context.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

/**
 * Stand-in for Firebase Analytics, which no registry here serves: it writes each event with its
 * parameters to the log under the tag FirebaseAnalytics instead of sending it.
 */
public final class FirebaseAnalytics {

    public static final String TAG = "FirebaseAnalytics";

    public static final class Event {
        public static final String LEVEL_START = "level_start";
        public static final String SELECT_CONTENT = "select_content";
    }

    public static final class Param {
        public static final String LEVEL = "level";
        public static final String LEVEL_NAME = "level_name";
        public static final String SCORE = "score";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
        public static final String VALUE = "value";
        public static final String VIRTUAL_CURRENCY_NAME = "virtual_currency_name";
    }

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder(name);
        if (params != null) {
            for (String key : new TreeSet<>(params.keySet())) {
                text.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, text.toString());
    }
}
