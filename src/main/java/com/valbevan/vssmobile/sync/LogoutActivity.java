/*
 * Shows the stored account's name and offers two actions. One opens ModifyPasswordActivity. The
 * other logs out: it writes login status 1 and login type 0, clears the session token, deletes the
 * stored account, asks the main screen to re-initialise, and closes.
 */
package com.valbevan.vssmobile.sync;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valbevan.vssmobile.BaseActivity;
import com.valbevan.vssmobile.MainActivity;
import com.valbevan.vssmobile.R;
import com.valbevan.vssmobile.data.AccountStore;
import com.valbevan.vssmobile.more.ModifyPasswordActivity;
import com.valbevan.vssmobile.utils.AppSettings;
import com.valbevan.vssmobile.utils.AppState;

/** The logged-in account: change its password or log out. */
public class LogoutActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreen(R.layout.activity_logout, R.id.navigation_logout);
		final AccountStore accountStore = AccountStore.getInstance(this);
		// Account slot 1 is the one read here and the one deleted on logout; when no account is
		// stored, the label is left empty.
		String[] account = accountStore.getAccount(1);
		((TextView) findViewById(R.id.logout_account)).setText(account != null ? account[0] : "");
		findViewById(R.id.logout_modify).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LogoutActivity.this, ModifyPasswordActivity.class));
			}
		});
		findViewById(R.id.logout_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppSettings settings = AppSettings.getInstance(LogoutActivity.this);
				settings.setLoginStatus(1);
				settings.setLoginType(0);
				settings.flush();
				// With the token empty, CloudManager.addDevice afterwards saves devices locally
				// without calling the cloud.
				AppState.token = "";
				accountStore.deleteAccount(1);
				// The main screen may not exist; the null check lets logout finish without it.
				if (MainActivity.instance != null) {
					MainActivity.instance.init();
				}
				finish();
			}
		});
	}
}
