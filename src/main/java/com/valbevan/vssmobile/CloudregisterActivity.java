/*
 * Collects a name and a password typed twice, checks them on the main thread, then registers the
 * account with the cloud on a worker thread. The worker passes NetworkApi.register's state to
 * resultHandler through CommonUtils.sendMessage. The handler reads msg.what as that state and
 * either finishes the screen or shows a toast. Only state 0 counts as success: -2 means the name
 * is taken, and any other value, including -1 for no reply, is reported as a server error.
 */
package com.valbevan.vssmobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valbevan.vssmobile.http.NetworkApi;
import com.valbevan.vssmobile.utils.CommonUtils;

/** Creates a cloud account; on success the result is 1. */
public class CloudregisterActivity extends BaseActivity {
	private EditText nameInput, passwordInput, confirmInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreen(R.layout.activity_cloudregister, R.id.navigation_cloudregister);
		nameInput = (EditText) findViewById(R.id.register_name);
		passwordInput = (EditText) findViewById(R.id.register_password);
		confirmInput = (EditText) findViewById(R.id.register_confirm);
		findViewById(R.id.register_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the name is trimmed, so spaces around a password are kept and must also be
				// typed in the confirmation box.
				final String name = nameInput.getText().toString().trim();
				final String password = passwordInput.getText().toString();
				// An empty name and an empty password show the same toast.
				if (name.equals("") || password.equals("")) {
					Toast.makeText(CloudregisterActivity.this, R.string.sync_username_null, Toast.LENGTH_SHORT).show();
				} else if (!password.equals(confirmInput.getText().toString())) {
					Toast.makeText(CloudregisterActivity.this, R.string.sync_password_donot_match, Toast.LENGTH_SHORT).show();
				} else {
					// The cloud call blocks on HTTP, so it runs off the main thread; name and
					// password are final so the anonymous thread can read them.
					new Thread() {
						public void run() {
							CommonUtils.sendMessage(resultHandler, NetworkApi.register(name, password));
						}
					}.start();
				}
			}
		});
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may show toasts and finish the screen.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Result 1 tells the calling screen that the account now exists.
				setResult(1);
				finish();
			} else if (msg.what == -2) {
				Toast.makeText(CloudregisterActivity.this, R.string.sync_register_name_taken, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(CloudregisterActivity.this, R.string.network_error_server, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
