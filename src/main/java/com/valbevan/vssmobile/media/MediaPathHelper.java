package com.valbevan.vssmobile.media;

import android.content.Context;

import java.io.File;

/** The folder where pictures and the head image are kept. */
public class MediaPathHelper {
	private static String mediaPath = "";

	public MediaPathHelper(Context context) {
		File dir = new File(context.getFilesDir(), "media");
		dir.mkdirs();
		mediaPath = dir.getAbsolutePath();
	}

	public static String getMediaPath() {
		return mediaPath;
	}
}
