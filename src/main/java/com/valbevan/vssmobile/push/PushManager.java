package com.valbevan.vssmobile.push;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valbevan.vssmobile.data.DeviceSyncStore;
import com.valbevan.vssmobile.http.NetworkApi;
import com.valbevan.vssmobile.manager.CloudManager;
import com.valbevan.vssmobile.model.DeviceInfo;
import com.valbevan.vssmobile.model.DeviceRequest;
import com.valbevan.vssmobile.utils.AppSettings;
import com.valbevan.vssmobile.utils.AppState;

import java.util.List;

/** This phone's push registration with the cloud. */
public class PushManager {
	/** Stores Firebase's token as the default push token when there is none. */
	public static void start(Context context) {
		AppSettings settings = AppSettings.getInstance(context);
		if (settings.getDefaultPushToken().equals("")) {
			settings.setDefaultPushToken(FirebaseInstanceId.getInstance().getToken());
		}
	}

	private static String pushToken(AppSettings settings) {
		return settings.getPushChannel() == 0 ? settings.getDefaultPushToken() : settings.getChannelPushToken();
	}

	/** Tells the cloud this phone's push token. */
	public static void register(Context context) {
		CloudManager.getInstance().registerPushToken(pushToken(AppSettings.getInstance(context)));
	}

	/** Registers the devices for pushes on the given channel and records them as registered. */
	public static void bindDevices(List<String> uuids, int channel, Context context) {
		AppSettings settings = AppSettings.getInstance(context);
		DeviceRequest request = new DeviceRequest();
		request.setAccount(pushToken(settings));
		request.setClientType(channel == 0 ? 3 : 2);
		request.setToken(AppState.token);
		if (NetworkApi.sendPushRegistration(request, uuids, "mobiledevice.registerEx") == 0) {
			DeviceSyncStore store = DeviceSyncStore.getInstance(context);
			for (String uuid : uuids) {
				store.setPushType(uuid, 0);
			}
		}
	}

	/** Whether the device is in the account's cloud list. */
	public static boolean hasDevice(String uuid) {
		for (DeviceInfo d : CloudManager.getInstance().getDeviceList()) {
			if (d.getUuid().equals(uuid)) {
				return true;
			}
		}
		return false;
	}
}
