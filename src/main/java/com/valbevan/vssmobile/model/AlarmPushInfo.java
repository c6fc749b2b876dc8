/*
 * A plain holder of the push settings the cloud reports: two switches, a sleep window stored as
 * begin and end strings, and two tokens. Every string starts empty rather than null, so callers
 * can compare it with equals without a null check.
 */
package com.valbevan.vssmobile.model;

/** The cloud's push configuration. */
public class AlarmPushInfo {
	private boolean pushEnabled;
	private boolean sleepEnabled;
	private String beginTime = "";
	private String endTime = "";
	private String appDeviceToken = "";
	private String deviceToken = "";

	public boolean isPushEnabled() { return pushEnabled; }
	public void setPushEnabled(boolean enabled) { this.pushEnabled = enabled; }
	public boolean isSleepEnabled() { return sleepEnabled; }
	public void setSleepEnabled(boolean enabled) { this.sleepEnabled = enabled; }
	public String getBeginTime() { return beginTime; }
	public void setBeginTime(String time) { this.beginTime = time; }
	public String getEndTime() { return endTime; }
	public void setEndTime(String time) { this.endTime = time; }
	public String getAppDeviceToken() { return appDeviceToken; }
	public void setAppDeviceToken(String token) { this.appDeviceToken = token; }
	public String getDeviceToken() { return deviceToken; }
	public void setDeviceToken(String token) { this.deviceToken = token; }
}
