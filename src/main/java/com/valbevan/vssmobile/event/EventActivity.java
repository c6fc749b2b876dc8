/*
 * The event centre screen: setScreen lays it out and makes the left button finish it. The right
 * button starts EventSettingActivity on top of it, so Back from the settings returns here.
 */
package com.valbevan.vssmobile.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valbevan.vssmobile.BaseActivity;
import com.valbevan.vssmobile.R;
import com.valbevan.vssmobile.view.DeviceUINavigationBar;

/** The event centre; its right button opens the push settings. */
public class EventActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceUINavigationBar navigationBar = setScreen(R.layout.activity_event, R.id.navigation_event);
		navigationBar.getBtn_right().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(EventActivity.this, EventSettingActivity.class));
			}
		});
	}
}
