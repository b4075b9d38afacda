package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics, which is not served: each event is written to the log under the
 * tag "FirebaseAnalytics" instead of being sent.
 */
public class FirebaseAnalytics {

	public static class Event {
		public static final String SCREEN_VIEW = "screen_view";
	}

	public static class Param {
		public static final String SCREEN_CLASS = "screen_class";
		public static final String SCREEN_NAME = "screen_name";
	}

	public static FirebaseAnalytics getInstance(Context context) {
		// Each call makes a new object, unlike Firebase, whose getInstance returns one shared
		// instance.
		return new FirebaseAnalytics();
	}

	public void logEvent(String name, Bundle params) {
		Log.i("FirebaseAnalytics", name + " " + params);
	}
}
