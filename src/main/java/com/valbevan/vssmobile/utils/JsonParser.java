/*
 * Turns the push configuration JSON reply into an AlarmPushInfo.
 */
package com.valbevan.vssmobile.utils;

import com.valbevan.vssmobile.model.AlarmPushInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	/** The push configuration reply, or null when it is not a successful reply. */
	public static AlarmPushInfo parseAlarmPushInfo(String json) {
		try {
			JSONObject root = new JSONObject(json);
			// A missing state reads as -1, so only an explicit 0 passes; malformed JSON reaches
			// the catch and also gives null.
			if (root.optInt("state", -1) != 0) {
				return null;
			}
			AlarmPushInfo info = new AlarmPushInfo();
			// Absent fields take the opt defaults: false for flags and empty string for text.
			info.setPushEnabled(root.optBoolean("enabled"));
			info.setSleepEnabled(root.optBoolean("sleep"));
			info.setBeginTime(root.optString("beginTime"));
			info.setEndTime(root.optString("endTime"));
			info.setAppDeviceToken(root.optString("appDeviceToken"));
			info.setDeviceToken(root.optString("deviceToken"));
			return info;
		} catch (JSONException e) {
			return null;
		}
	}
}
