/*
 * Holds a channel count in one shared instance; the context passed to getInstance is ignored.
 */
package com.valbevan.vssmobile.media;

import android.content.Context;

/** Media playback settings. */
public class MediaManager {
	private static final MediaManager instance = new MediaManager();
	private int channels;

	public static MediaManager getInstance(Context context) {
		return instance;
	}

	public void configure(int channels) {
		this.channels = channels;
	}
}
