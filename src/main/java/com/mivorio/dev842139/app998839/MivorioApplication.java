package com.mivorio.dev842139.app998839;

import android.app.Application;
import android.content.Context;

/** Holds the application context for helpers that are given none. */
public class MivorioApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Null until Application.onCreate has run; callers must handle null, as Playlist's fetch
		// does.
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
