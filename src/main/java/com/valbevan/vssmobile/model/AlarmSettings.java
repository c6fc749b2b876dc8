/*
 * A plain holder like AlarmPushInfo, except that the two switches are folded into one
 * alarmPushValue and there is an extra state field. Strings start empty and numbers start at 0, so
 * a fresh object reads as push off.
 */
package com.valbevan.vssmobile.model;

/** Stored alarm push settings, and the app-lock state that PasswordActivity writes. */
public class AlarmSettings {
	/** 0 off, 10 on, 11 on with the sleep period. */
	private int alarmPushValue;
	private String appDeviceToken = "";
	private String deviceToken = "";
	private String sleepBeginTime = "";
	private String sleepEndTime = "";
	private int state;

	public int getAlarmPushValue() { return alarmPushValue; }
	public void setAlarmPushValue(int value) { this.alarmPushValue = value; }
	public String getAppDeviceToken() { return appDeviceToken; }
	public void setAppDeviceToken(String token) { this.appDeviceToken = token; }
	public String getDeviceToken() { return deviceToken; }
	public void setDeviceToken(String token) { this.deviceToken = token; }
	public String getSleepBeginTime() { return sleepBeginTime; }
	public void setSleepBeginTime(String time) { this.sleepBeginTime = time; }
	public String getSleepEndTime() { return sleepEndTime; }
	public void setSleepEndTime(String time) { this.sleepEndTime = time; }
	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
}
