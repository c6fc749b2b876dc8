package com.valbevan.vssmobile.playview;

import android.os.Bundle;
import android.widget.TextView;

import com.valbevan.vssmobile.BaseActivity;
import com.valbevan.vssmobile.R;

/** A screen that shows its title only: video needs a device and a renderer. */
public abstract class PlainScreen extends BaseActivity {
	private final int titleRes;

	protected PlainScreen(int titleRes) {
		this.titleRes = titleRes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreen(R.layout.activity_plain, R.id.navigation_plain).getTv_title().setText(titleRes);
		((TextView) findViewById(R.id.plain_text)).setText(R.string.video_needs_device);
	}
}
