/*
 * Takes an account name and rejects a blank one with a toast. Otherwise it calls
 * NetworkApi.recover on a new thread and hands the outcome to resultHandler, which runs on the
 * thread that created the activity. That handler picks the toast text and closes the screen on
 * success.
 */
package com.valbevan.vssmobile.sync;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valbevan.vssmobile.BaseActivity;
import com.valbevan.vssmobile.R;
import com.valbevan.vssmobile.http.NetworkApi;
import com.valbevan.vssmobile.utils.CommonUtils;

/** Asks the cloud to send a password reset for an account. */
public class RecoveryPswd extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreen(R.layout.activity_recovery, R.id.navigation_recovery);
		final EditText nameInput = (EditText) findViewById(R.id.recovery_name);
		findViewById(R.id.recovery_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The name is trimmed, so a name made only of spaces counts as empty.
				final String name = nameInput.getText().toString().trim();
				if (name.equals("")) {
					Toast.makeText(RecoveryPswd.this, R.string.sync_username_null, Toast.LENGTH_SHORT).show();
					return;
				}
				// The network call runs off the main thread; the handler brings its outcome back
				// to the UI.
				new Thread() {
					public void run() {
						CommonUtils.sendMessage(resultHandler, NetworkApi.recover(name));
					}
				}.start();
			}
		});
	}

	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 0 means success, -3 shows the failure text, and any other value shows the
			// server error; only success finishes the screen.
			int text = msg.what == 0 ? R.string.recovery_success : msg.what == -3 ? R.string.recovery_fail : R.string.network_error_server;
			Toast.makeText(RecoveryPswd.this, text, Toast.LENGTH_SHORT).show();
			if (msg.what == 0) {
				finish();
			}
		}
	};
}
