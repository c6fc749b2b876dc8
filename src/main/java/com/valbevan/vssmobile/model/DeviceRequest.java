package com.valbevan.vssmobile.model;

/** Who asks the cloud to (un)register devices for pushes: client type 3 for the default channel, 2 for the other. */
public class DeviceRequest {
	private String account = "";
	private String token = "";
	private String serverUrl = "";
	private int clientType;

	public String getAccount() { return account; }
	public void setAccount(String account) { this.account = account; }
	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
	public String getServerUrl() { return serverUrl; }
	public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }
	public int getClientType() { return clientType; }
	public void setClientType(int clientType) { this.clientType = clientType; }
}
