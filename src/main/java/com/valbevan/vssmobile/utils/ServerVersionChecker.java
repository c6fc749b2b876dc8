package com.valbevan.vssmobile.utils;

import android.content.Context;
import android.widget.Toast;

import com.valbevan.vssmobile.R;

public class ServerVersionChecker {
	/** The newest server version this app supports. */
	public static final int SUPPORTED_SERVER_VERSION = 20180511;

	/** Tells the user to update when the server is newer than the app supports. */
	public static boolean check(Context context, boolean show, int serverVersion) {
		boolean outdated = serverVersion > SUPPORTED_SERVER_VERSION;
		if (outdated && show) {
			Toast.makeText(context, R.string.server_update, Toast.LENGTH_LONG).show();
		}
		return outdated;
	}
}
