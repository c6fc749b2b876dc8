package com.valbevan.vssmobile.playview;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valbevan.vssmobile.BaseActivity;
import com.valbevan.vssmobile.R;
import com.valbevan.vssmobile.view.DeviceUINavigationBar;

/** A screen that shows its title only: video needs a device and a renderer. */
public abstract class PlainScreen extends BaseActivity {
	private final int titleRes;

	protected PlainScreen(int titleRes) {
		this.titleRes = titleRes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_plain);
		DeviceUINavigationBar navigationBar = (DeviceUINavigationBar) findViewById(R.id.navigation_plain);
		navigationBar.getTv_title().setText(titleRes);
		navigationBar.getBtn_left().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.plain_text)).setText(R.string.video_needs_device);
	}
}
