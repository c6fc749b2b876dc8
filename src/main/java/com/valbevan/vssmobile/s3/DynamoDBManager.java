package com.valbevan.vssmobile.s3;

import com.valbevan.vssmobile.http.NetworkApi;

import java.util.List;

/** The cloud's event store. */
public class DynamoDBManager {
	/** Unread events of the devices, at most max. */
	public static int getUnReadEventTopCount(List<String> uuids, int max) {
		return NetworkApi.getUnreadEventCount(uuids, max);
	}
}
