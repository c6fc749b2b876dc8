package com.valbevan.vssmobile.model;

/** A stored item with a status (1 = needs syncing). */
public class DeviceEntry {
	private String id = "";
	private int status;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
}
