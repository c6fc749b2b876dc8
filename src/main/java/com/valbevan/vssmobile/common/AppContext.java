/*
 * A process-wide holder reached through the eagerly built getInstance. It gives screens the
 * application context, the shared AppState, the Logic instance and a link to the open device list
 * screen. VSSApplication.onCreate calls attach first, and ConfigManager.saveConfig depends on that
 * because it passes the stored context to AppSettings. loadDevices copies CloudManager's device
 * list into DeviceDataManager, and loadFavorites rereads the channel table.
 */
package com.valbevan.vssmobile.common;

import android.content.Context;
import android.util.DisplayMetrics;

import com.valbevan.mobilelogic.Logic;
import com.valbevan.vssmobile.data.ChannelStore;
import com.valbevan.vssmobile.data.DeviceDataManager;
import com.valbevan.vssmobile.home.devices.DeviceManageActivityTwo;
import com.valbevan.vssmobile.manager.CloudManager;
import com.valbevan.vssmobile.utils.AppSettings;
import com.valbevan.vssmobile.utils.AppState;

/** The app's shared objects. */
public class AppContext {
	private static final AppContext instance = new AppContext();
	private Context context;
	private DisplayMetrics displayMetrics;
	private final AppState appState = new AppState();
	/**
	 * The device list screen sets this in its onCreate and clears it in its onDestroy, but only
	 * while it still points to that screen.
	 */
	private DeviceManageActivityTwo deviceListScreen;

	public static AppContext getInstance() {
		return instance;
	}

	public void attach(Context context) {
		// Keeps the application context rather than the caller, so the singleton never holds a
		// closed Activity.
		this.context = context.getApplicationContext();
	}

	public void setDisplayMetrics(DisplayMetrics metrics) {
		displayMetrics = metrics;
	}

	public AppState getAppState() {
		return appState;
	}

	public Logic getLogic() {
		return Logic.instance();
	}

	/** Saves the account's devices, downloaded with the session, into DeviceDataManager. */
	public void loadDevices(String token, int type, Context ctx) {
		// When CloudManager returns a null list nothing is saved, because saveDevices skips null.
		DeviceDataManager.getInstance(ctx).saveDevices(CloudManager.getInstance().getDeviceList());
	}

	public void loadFavorites(String token, int type) {
		ChannelStore.load();
	}

	/** The open device list screen, or null. */
	public DeviceManageActivityTwo getDeviceListScreen() {
		return deviceListScreen;
	}

	public void setDeviceListScreen(DeviceManageActivityTwo screen) {
		deviceListScreen = screen;
	}

	public ConfigManager getConfigManager() {
		// Each call returns a new ConfigManager; as an inner class it reads this AppContext's
		// stored context.
		return new ConfigManager();
	}

	public class ConfigManager {
		public void saveConfig() {
			AppSettings.getInstance(context).flush();
		}
	}
}
