package com.valbevan.vssmobile.event;

import android.content.Context;

/** Event synchronisation (nothing to sync yet). */
public class EventSyncHelper {
	public EventSyncHelper(Context context) {
	}
}
