package com.valbevan.vssmobile.media;

import android.content.Context;

/** Media synchronisation (nothing to sync yet). */
public class MediaSyncHelper {
	public MediaSyncHelper(Context context) {
	}
}
