/*
 * Offers app-lock PIN entries and opens PasswordActivity with a psdSwitch mode of on, modify or
 * off, matching the entry tapped. Which entries are visible is recomputed in onResume, so coming
 * back from PasswordActivity after enabling or removing the PIN swaps them without a restart.
 */
package com.valbevan.vssmobile.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valbevan.vssmobile.BaseActivity;
import com.valbevan.vssmobile.R;
import com.valbevan.vssmobile.more.PasswordActivity;
import com.valbevan.vssmobile.utils.AppSettings;

/** Settings: set the app-lock PIN while there is none, change or remove it once there is. */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private View setEntry, modifyEntry, closeEntry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreen(R.layout.activity_setting, R.id.navigation_setting);
		setEntry = findViewById(R.id.setting_set_pwd);
		modifyEntry = findViewById(R.id.setting_modify_pwd);
		closeEntry = findViewById(R.id.setting_close_pwd);
		setEntry.setOnClickListener(this);
		modifyEntry.setOnClickListener(this);
		closeEntry.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean hasPin = AppSettings.getInstance(this).isPasswordEnabled();
		setEntry.setVisibility(hasPin ? View.GONE : View.VISIBLE);
		modifyEntry.setVisibility(hasPin ? View.VISIBLE : View.GONE);
		closeEntry.setVisibility(hasPin ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Any view other than the set and modify entries maps to off; only the three entries get
		// this listener, so in practice that is the close entry.
		String mode = v == setEntry ? "on" : v == modifyEntry ? "modify" : "off";
		startActivity(new Intent(this, PasswordActivity.class).putExtra("psdSwitch", mode));
	}
}
