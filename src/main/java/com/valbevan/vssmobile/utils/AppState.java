package com.valbevan.vssmobile.utils;

/** Process-wide session state. */
public class AppState {
	public static boolean splashShowing = false;
	// one-shot resets at the first launch of the process
	public static boolean needSyncDevices = true;
	public static boolean needClearRecords = true;
	public static String token = "";
	public static String userName = "";
	public static String password = "";
	public static String headImageUrl = "";
	public static String headImagePath = "";
	public static int unreadEventCount = 0;
	public static int width = 640;
	public static int height = 480;

	public void clearSession() {
		password = "";
	}
}
