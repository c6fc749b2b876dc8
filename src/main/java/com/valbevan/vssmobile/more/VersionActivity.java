/*
 * Shows either the privacy policy or the app's version line. The choice depends only on whether
 * the launching intent carries a TAG extra; the extra's value is never read.
 */
package com.valbevan.vssmobile.more;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.valbevan.vssmobile.BaseActivity;
import com.valbevan.vssmobile.R;
import com.valbevan.vssmobile.view.DeviceUINavigationBar;

/** The app's version; with the extra TAG, the privacy policy. */
public class VersionActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceUINavigationBar navigationBar = setScreen(R.layout.activity_version, R.id.navigation_version);
		TextView text = (TextView) findViewById(R.id.version_text);
		// Any non-null TAG, even an empty one, switches the screen to the policy and retitles the
		// navigation bar.
		if (getIntent().getStringExtra("TAG") != null) {
			navigationBar.getTv_title().setText(R.string.privacy_policy);
			text.setText(R.string.privacy_policy_body);
		} else {
			// If the package lookup throws, the error is printed and the text view keeps whatever
			// text the layout gave it.
			try {
				text.setText(getString(R.string.version_text, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
