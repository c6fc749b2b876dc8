/*
 * Wraps one SharedPreferences file named vss_settings. getInstance builds a new wrapper on every
 * call, but all wrappers read the same preferences file, so a value set through one is seen by the
 * others. Each typed setter opens its own editor and applies it, and each getter falls back to a
 * default chosen per key.
 */
package com.valbevan.vssmobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valbevan.vssmobile.http.NetworkApi;

/** The app's settings, kept in SharedPreferences: setters take effect at once, flush() writes to disk. */
public class AppSettings {
	private final SharedPreferences prefs;

	private AppSettings(Context context) {
		// Using the application context keeps the wrapper from holding on to an activity.
		prefs = context.getApplicationContext().getSharedPreferences("vss_settings", Context.MODE_PRIVATE);
	}

	public static AppSettings getInstance(Context context) {
		return new AppSettings(context);
	}

	public void flush() {
		// Commits an editor with no changes of its own; every setter has already applied its
		// value.
		prefs.edit().commit();
	}

	private int getInt(String key, int def) { return prefs.getInt(key, def); }
	private void putInt(String key, int value) { prefs.edit().putInt(key, value).apply(); }
	private boolean getBool(String key, boolean def) { return prefs.getBoolean(key, def); }
	private void putBool(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
	/**
	 * A missing string reads as empty rather than null, which is why callers compare it with
	 * equals("").
	 */
	private String getString(String key) { return prefs.getString(key, ""); }
	private void putString(String key, String value) { prefs.edit().putString(key, value).apply(); }

	/** 0 = default push (Firebase) token and client type 3, 1 = the other channel, client type 2. */
	public int getPushChannel() { return getInt("pushChannel", 0); }
	public void setPushChannel(int channel) { putInt("pushChannel", channel); }
	public String getDefaultPushToken() { return getString("defaultPushToken"); }
	public void setDefaultPushToken(String token) { putString("defaultPushToken", token); }
	public String getChannelPushToken() { return getString("channelPushToken"); }

	/** 0 none, 6 account and password, 1 QQ, 5 WeChat, 3 Facebook, 7 Vimar. */
	public int getLoginType() { return getInt("loginType", 0); }
	public void setLoginType(int type) { putInt("loginType", type); }
	/** 0 logged in, 1 logged out. */
	public int getLoginStatus() { return getInt("loginStatus", 1); }
	public void setLoginStatus(int status) { putInt("loginStatus", status); }
	/** 1 local mode chosen, 0 cloud, -1 not chosen. */
	public int getLaunchState() { return getInt("launchState", 0); }
	public void setLaunchState(int state) { putInt("launchState", state); }
	/**
	 * Reads -1 when no version has been stored.
	 */
	public int getServerVersion() { return getInt("serverVersion", -1); }
	public void setServerVersion(int version) { putInt("serverVersion", version); }

	/**
	 * The PIN lock is off on a fresh install; SettingActivity reads this flag to decide which
	 * entries to show.
	 */
	public boolean isPasswordEnabled() { return getBool("passwordEnabled", false); }
	public void setPasswordEnabled(boolean enabled) { putBool("passwordEnabled", enabled); }
	public String getPassword() { return getString("password"); }
	public void setPassword(String password) { putString("password", password); }
	public boolean isPrivacyAccepted() { return getBool("privacyAccepted", false); }
	public void setPrivacyAccepted(boolean accepted) { putBool("privacyAccepted", accepted); }
	/**
	 * Push and notices default to on until a value is stored; neither has a setter in this class.
	 */
	public boolean isPushEnabled() { return getBool("pushEnabled", true); }
	public boolean isNoticeEnabled() { return getBool("noticeEnabled", true); }
	public boolean isP2pDevicesSynced() { return getBool("p2pDevicesSynced", false); }
	public void setP2pDevicesSynced(boolean synced) { putBool("p2pDevicesSynced", synced); }
	public boolean isAlarmGuideShown() { return getBool("alarmGuideShown", false); }
	public void setAlarmGuideShown(boolean shown) { putBool("alarmGuideShown", shown); }
	public boolean isGuideShown() { return getBool("guideShown", false); }
	public void setGuideShown(boolean shown) { putBool("guideShown", shown); }

	/**
	 * Not stored in the preferences; it always returns what NetworkApi reports.
	 */
	public String getDefaultServerUrl() { return NetworkApi.getRegUrl(); }
	/**
	 * Empty when no custom server has been stored.
	 */
	public String getCustomServerUrl() { return getString("customServerUrl"); }
}
