package com.valbevan.vssmobile.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.valbevan.mobilelogic.VSS_LOGIN_BY_THIRD_PARTY_PARAM;
import com.valbevan.mobilelogic.VssManager;
import com.valbevan.vssmobile.data.DeviceDataManager;
import com.valbevan.vssmobile.http.NetworkApi;
import com.valbevan.vssmobile.media.MediaPathHelper;
import com.valbevan.vssmobile.model.DeviceInfo;
import com.valbevan.vssmobile.utils.AppSettings;
import com.valbevan.vssmobile.utils.AppState;
import com.valbevan.vssmobile.utils.CommonUtils;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The cloud session: logs in through VssManager and keeps the account's cloud device list. Calls run in order on one worker. */
public class CloudManager {
	private static final CloudManager instance = new CloudManager();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private Context context;
	private List<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();

	public static CloudManager getInstance() {
		return instance;
	}

	public void init(Context ctx) {
		context = ctx.getApplicationContext();
		LogicManager.getInstance();
	}

	/** Logs in and reports the state to handler; an empty name without param is local mode: log out and report 0. */
	public void login(Context ctx, final VSS_LOGIN_BY_THIRD_PARTY_PARAM param, final String pushToken, final String name,
			final String password, final Handler handler) {
		context = ctx.getApplicationContext();
		worker.execute(new Runnable() {
			@Override
			public void run() {
				int state;
				if (param == null && name.equals("")) {
					VssManager.instance().logout();
					state = 0;
				} else if (param != null) {
					state = VssManager.instance().loginByThirdParty(NetworkApi.getRegUrl(), param);
				} else {
					state = VssManager.instance().login(NetworkApi.getRegUrl(), name, password, pushToken);
				}
				// the session comes with the account's cloud list, as a notice opened right after the login reads it
				String token = VssManager.instance().getToken();
				List<DeviceInfo> list = state == 0 && !token.equals("") ? NetworkApi.listDevices(token) : null;
				if (list != null) {
					deviceList = list;
				}
				CommonUtils.sendEmptyMessage(handler, state);
			}
		});
	}

	/** Tells the cloud this phone's push token, after the logins asked for before. */
	public void registerPushToken(final String pushToken) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				int clientType = AppSettings.getInstance(context).getPushChannel() == 0 ? 3 : 2;
				NetworkApi.registerPushToken(VssManager.instance().getToken(), pushToken, clientType);
			}
		});
	}

	public List<DeviceInfo> getDeviceList() {
		return deviceList;
	}

	/** Downloads the account's cloud list; handler gets 0 when it is in, -1 otherwise. */
	public void fetchDevices(final Handler handler) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				List<DeviceInfo> list = NetworkApi.listDevices(AppState.token);
				if (list != null) {
					deviceList = list;
				}
				CommonUtils.sendEmptyMessage(handler, list != null ? 0 : -1);
			}
		});
	}

	/** Adds the device to the cloud account; handler gets the cloud's state. */
	public void uploadDevice(DeviceInfo device, Handler handler) {
		CommonUtils.sendEmptyMessage(handler, NetworkApi.addDevice(AppState.token, device));
	}

	/** Adds the device to the cloud account when there is a session, and saves it. */
	public void addDevice(DeviceInfo device, Handler handler) {
		int state = AppState.token.equals("") ? 0 : NetworkApi.addDevice(AppState.token, device);
		if (state == 0) {
			DeviceDataManager.current().saveDevice(device);
		}
		CommonUtils.sendEmptyMessage(handler, state);
	}

	/** 0 when the account has a head image, -3 when it has none. */
	public int checkHeadImage() {
		return NetworkApi.state(NetworkApi.headImage(AppState.token, "check", ""));
	}

	/** Downloads the head image, caches it as <user>_headimage.jpeg and hands it to handler (what 0). */
	public void fetchHeadImage(final Handler handler) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject reply = NetworkApi.headImage(AppState.token, "get", "");
				if (NetworkApi.state(reply) != 0) {
					return;
				}
				byte[] data = Base64.decode(reply.optString("image"), Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				try {
					FileOutputStream out = new FileOutputStream(MediaPathHelper.getMediaPath() + "/" + AppState.userName + "_headimage.jpeg");
					out.write(data);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = Message.obtain(handler, 0, bitmap);
				CommonUtils.sendMessage(handler, msg);
			}
		});
	}
}
