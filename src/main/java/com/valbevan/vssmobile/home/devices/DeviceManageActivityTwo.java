/*
 * Lists the saved devices as "name  uuid" lines in a plain ArrayAdapter. The list is reread from
 * DeviceDataManager on create, on any message to either refresh handler, and when
 * AddP2PDeviceActivity returns result 2. onCreate registers the screen with AppContext so other
 * code can reach its handlers. onDestroy removes that link only while this screen is still the one
 * registered.
 */
package com.valbevan.vssmobile.home.devices;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valbevan.vssmobile.BaseActivity;
import com.valbevan.vssmobile.R;
import com.valbevan.vssmobile.common.AppContext;
import com.valbevan.vssmobile.data.DeviceDataManager;
import com.valbevan.vssmobile.home.AddP2PDeviceActivity;
import com.valbevan.vssmobile.model.DeviceInfo;
import com.valbevan.vssmobile.view.DeviceUINavigationBar;

import java.util.ArrayList;
import java.util.List;

/** The saved devices; the right button adds one. */
public class DeviceManageActivityTwo extends BaseActivity {
	private ArrayAdapter<String> adapter;

	/**
	 * Any message triggers refresh, whatever its fields; the handler is built on the main thread,
	 * so messages posted from workers update the list there.
	 */
	public Handler refreshDeviceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refresh();
		}
	};
	/**
	 * Points to the same Handler object, so a message to either field runs the same refresh.
	 */
	public Handler refreshFavoriteHandler = refreshDeviceHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceUINavigationBar navigationBar = setScreen(R.layout.activity_device_manage, R.id.navigation_device_manage);
		navigationBar.getBtn_right().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(DeviceManageActivityTwo.this, AddP2PDeviceActivity.class), 0);
			}
		});
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) findViewById(R.id.device_manage_lv)).setAdapter(adapter);
		AppContext.getInstance().setDeviceListScreen(this);
		refresh();
	}

	private void refresh() {
		// getDevices returns the cached list unless a save or clearCache has dropped it, in which
		// case it reads the table again.
		List<DeviceInfo> devices = DeviceDataManager.getInstance(this).getDevices();
		// Clearing first stops each refresh from adding the devices a second time.
		adapter.clear();
		for (DeviceInfo d : devices) {
			adapter.add(d.getDeviceName() + "  " + d.getUuid());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result 2 from the add screen refreshes; any other result, including leaving with
		// Back, keeps the list as it is.
		if (resultCode == 2) {
			refresh();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Another device list screen may have registered since this one; comparing first avoids
		// erasing that newer link.
		if (AppContext.getInstance().getDeviceListScreen() == this) {
			AppContext.getInstance().setDeviceListScreen(null);
		}
	}
}
