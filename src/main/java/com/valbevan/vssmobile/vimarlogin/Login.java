/*
 * Signs in to the Vimar account: the button reads the trimmed e-mail and the password, calls
 * oauth.token on a new thread and posts the reply to a handler. On state 0 the handler stores the
 * refresh token and finishes with RESULT_OK, the e-mail and the access token; any other state
 * toasts and keeps the screen open.
 */
package com.valbevan.vssmobile.vimarlogin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valbevan.vssmobile.BaseActivity;
import com.valbevan.vssmobile.R;
import com.valbevan.vssmobile.http.NetworkApi;

import org.json.JSONObject;

/** Signs in to the Vimar account: the result carries the e-mail and an OAuth access token. */
public class Login extends BaseActivity {
	private EditText emailInput, passwordInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreen(R.layout.activity_vimar_login, R.id.navigation_vimar_login);
		emailInput = (EditText) findViewById(R.id.vimar_email);
		passwordInput = (EditText) findViewById(R.id.vimar_password);
		findViewById(R.id.vimar_login_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String email = emailInput.getText().toString().trim();
				final String password = passwordInput.getText().toString();
				new Thread() {
					public void run() {
						JSONObject reply = NetworkApi.call("oauth.token", "email", email, "password", password);
						// The state goes in msg.what and the reply in msg.obj, so the handler
						// branches and reads fields from one message.
						resultHandler.sendMessage(resultHandler.obtainMessage(NetworkApi.state(reply), reply));
					}
				}.start();
			}
		});
	}

	/**
	 * Made during construction on the main thread, so it runs on the main looper where toasts and
	 * finish may be called.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 0) {
				// A null reply shows the server error text, a reply with another state the login
				// failure text.
				Toast.makeText(Login.this, msg.obj == null ? R.string.network_error_server : R.string.vimar_login_fail, Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject reply = (JSONObject) msg.obj;
			OAuthTokenHelper.saveRefreshToken(Login.this, reply.optString("refresh_token"));
			Intent data = new Intent();
			// The e-mail is read from the field again here, not taken from the request.
			data.putExtra("email", emailInput.getText().toString().trim());
			data.putExtra("token", reply.optString("access_token"));
			setResult(RESULT_OK, data);
			finish();
		}
	};
}
