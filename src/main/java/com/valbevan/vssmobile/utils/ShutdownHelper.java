package com.valbevan.vssmobile.utils;

import android.content.Context;

/** Saves the settings on a worker thread before the app closes. */
public class ShutdownHelper {
	private volatile boolean done = false;

	public void execute(final Context context, int step) {
		done = false;
		new Thread() {
			@Override
			public void run() {
				AppSettings.getInstance(context).flush();
				done = true;
			}
		}.start();
	}

	public boolean isDone() {
		return done;
	}
}
