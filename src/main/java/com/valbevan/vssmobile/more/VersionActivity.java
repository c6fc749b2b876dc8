package com.valbevan.vssmobile.more;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valbevan.vssmobile.BaseActivity;
import com.valbevan.vssmobile.R;
import com.valbevan.vssmobile.view.DeviceUINavigationBar;

/** The app's version; with the extra TAG, the privacy policy. */
public class VersionActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_version);
		DeviceUINavigationBar navigationBar = (DeviceUINavigationBar) findViewById(R.id.navigation_version);
		navigationBar.getBtn_left().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView text = (TextView) findViewById(R.id.version_text);
		if (getIntent().getStringExtra("TAG") != null) {
			navigationBar.getTv_title().setText(R.string.privacy_policy);
			text.setText(R.string.privacy_policy_body);
		} else {
			try {
				text.setText(getString(R.string.version_text, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
