/*
 * A plain record of one device, either saved on the phone or listed by the cloud. Every string
 * field starts empty rather than null, and port and channel count are strings too. The numeric
 * fields start at 0, so a fresh object is neither a P2P device nor one reached without the cloud.
 */
package com.valbevan.vssmobile.model;

/** A saved device. deviceType 1 is a P2P device; accessType 1 is a device reached without the cloud. */
public class DeviceInfo {
	private String name = "";
	private String uuid = "";
	private String password = "";
	private String userName = "";
	private String address = "";
	private String port = "";
	private String domain = "";
	private String onlineState = "";
	private String channelCount = "";
	private int deviceType;
	private int accessType;
	private int addMode;

	/**
	 * Accessor names differ from the field names (getDeviceName and setName, getUuid and
	 * setDeviceUuid). Address, port, domain and accessType have getters but no setters in this
	 * class.
	 */
	public String getDeviceName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getUuid() { return uuid; }
	public void setDeviceUuid(String uuid) { this.uuid = uuid; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getAddress() { return address; }
	public String getPort() { return port; }
	public String getDomain() { return domain; }
	public String getOnlineState() { return onlineState; }
	public void setOnlineState(String onlineState) { this.onlineState = onlineState; }
	public String getChannelCount() { return channelCount; }
	public void setChannelCount(String channelCount) { this.channelCount = channelCount; }
	public int getDeviceType() { return deviceType; }
	public void setDeviceType(int deviceType) { this.deviceType = deviceType; }
	public int getAccessType() { return accessType; }
	public int getAddMode() { return addMode; }
	public void setAddMode(int addMode) { this.addMode = addMode; }
}
