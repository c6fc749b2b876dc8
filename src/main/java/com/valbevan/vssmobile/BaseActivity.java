package com.valbevan.vssmobile;

import android.app.Activity;
import android.os.Bundle;

/** Every screen: known to VSSApplication while it is open. */
public class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VSSApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		VSSApplication.getInstance().removeActivity(this);
	}
}
