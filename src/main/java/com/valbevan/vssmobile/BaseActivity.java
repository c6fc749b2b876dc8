package com.valbevan.vssmobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.valbevan.vssmobile.view.DeviceUINavigationBar;

/** Every screen: known to VSSApplication while it is open. */
public class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VSSApplication.getInstance().addActivity(this);
	}

	/** Shows the layout without a title bar; its navigation bar's back button closes the screen. */
	protected DeviceUINavigationBar setScreen(int layoutId, int navigationBarId) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);
		DeviceUINavigationBar navigationBar = (DeviceUINavigationBar) findViewById(navigationBarId);
		navigationBar.getBtn_left().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		return navigationBar;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		VSSApplication.getInstance().removeActivity(this);
	}
}
