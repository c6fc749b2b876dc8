/*
 * A lock screen: ten digit buttons fill four PasswordTextView boxes from left to right, and a
 * delete button clears the rightmost filled box. Filling the fourth box fires its listener. The
 * listener joins the four digits, clears every box and compares the result with
 * AppSettings.getPassword. On a match, enterApp chooses the next screen from the login status and
 * launch state, then finishes this one.
 */
package com.valbevan.vssmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valbevan.vssmobile.common.PasswordTextView;
import com.valbevan.vssmobile.utils.AppSettings;

/** The app lock at launch: the right four-digit PIN goes on into the app. */
public class VerifyActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The index in this array is the digit a button enters, so the button at index 7 enters "7".
	 */
	private static final int[] DIGIT_IDS = {R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4,
			R.id.number_5, R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9};
	private final PasswordTextView[] boxes = new PasswordTextView[4];
	private AppSettings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreen(R.layout.activity_password, R.id.navigation02_password).getTv_title().setText(R.string.app_name);
		settings = AppSettings.getInstance(this);
		((TextView) findViewById(R.id.tv_info)).setText(R.string.please_input_pwd);
		for (int id : DIGIT_IDS) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.tv_delete_activity_password).setOnClickListener(this);
		int[] boxIds = {R.id.et_pwd1, R.id.et_pwd2, R.id.et_pwd3, R.id.et_pwd4};
		for (int i = 0; i < 4; i++) {
			boxes[i] = (PasswordTextView) findViewById(boxIds[i]);
		}
		boxes[3].setOnTextChangedListener(new PasswordTextView.OnTextChangedListener() {
			@Override
			public void onTextChanged(String text) {
				// Boxes fill in order, so when the fourth box is set the first three already hold
				// digits; pressing 2, 5, 8, 0 builds "2580".
				String pin = "";
				for (PasswordTextView box : boxes) {
					pin += box.getTextContent();
				}
				// Clearing comes before the comparison, so a wrong PIN leaves empty boxes;
				// setTextContent("") does not call the listener, so this loop does not re-enter
				// it.
				for (PasswordTextView box : boxes) {
					box.setTextContent("");
				}
				if (pin.equals(settings.getPassword())) {
					enterApp();
				} else {
					Toast.makeText(VerifyActivity.this, R.string.password_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void enterApp() {
		Intent intent;
		// A login status of 0 or a launch state of 1 goes to MainActivity; any other combination
		// opens CloudviewActivity, with TAG naming this class as the caller.
		if (settings.getLoginStatus() == 0 || settings.getLaunchState() == 1) {
			intent = new Intent(this, MainActivity.class);
		} else {
			intent = new Intent(this, CloudviewActivity.class);
			intent.putExtra("TAG", VerifyActivity.class.getCanonicalName());
		}
		startActivity(intent);
		// Finishing removes the lock from the back stack, so Back from the next screen does not
		// return to it.
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_delete_activity_password) {
			// Scans from the last box backwards, so Delete removes the most recently entered
			// digit; when no box is filled it does nothing.
			for (int i = 3; i >= 0; i--) {
				if (!boxes[i].getTextContent().isEmpty()) {
					boxes[i].setTextContent("");
					break;
				}
			}
			return;
		}
		for (int digit = 0; digit < DIGIT_IDS.length; digit++) {
			if (DIGIT_IDS[digit] == v.getId()) {
				for (PasswordTextView box : boxes) {
					// Each press fills only the first empty box, which keeps the digits in the
					// order they were pressed.
					if (box.getTextContent().isEmpty()) {
						box.setTextContent(String.valueOf(digit));
						break;
					}
				}
			}
		}
	}
}
