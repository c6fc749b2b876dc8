/*
 * Tests the app-lock PIN: what the settings screen offers with and without a PIN, PasswordActivity
 * in its "on", "modify" and "off" psdSwitch modes, and VerifyActivity at launch. Digits are typed
 * by clicking the keypad through pin(), where 'x' presses the delete key. withPin stores a PIN,
 * enables the lock and sets the stored alarm state to 1, which is the starting point for the
 * modify, remove and verify tests.
 */
package com.valbevan.vssmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valbevan.vssmobile.data.AccountStore;
import com.valbevan.vssmobile.data.AlarmConfigStore;
import com.valbevan.vssmobile.model.AlarmSettings;
import com.valbevan.vssmobile.more.PasswordActivity;
import com.valbevan.vssmobile.setting.SettingActivity;

import org.junit.Test;

public class AppLockTest extends AppHarness {
	/**
	 * The array index equals the digit, so DIGITS[c - '0'] finds the key: '7' - '0' = 7 gives
	 * R.id.number_7.
	 */
	private static final int[] DIGITS = {R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4,
			R.id.number_5, R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9};

	private void pin(Activity a, String digits) {
		for (char c : digits.toCharArray()) {
			click(a, c == 'x' ? R.id.tv_delete_activity_password : DIGITS[c - '0']);
		}
	}

	private PasswordActivity password(String mode) {
		return start(PasswordActivity.class, new Intent(app, PasswordActivity.class).putExtra("psdSwitch", mode));
	}

	private String info(Activity a) {
		return ((TextView) a.findViewById(R.id.tv_info)).getText().toString();
	}

	/**
	 * Puts the settings in the state a completed "on" flow leaves: PIN saved, lock enabled, alarm
	 * state 1.
	 */
	private void withPin(String pin) {
		settings().setPassword(pin);
		settings().setPasswordEnabled(true);
		AlarmSettings stored = AlarmConfigStore.load();
		stored.setState(1);
		AlarmConfigStore.save(stored);
	}

	@Test
	public void settingsOfferSetThenChangeAndRemove() throws Exception {
		MainActivity main = start(MainActivity.class);
		// Anything MainActivity started while it was being created is cleared, so started()
		// returns the screen that the click opens.
		shadowOf(main).clearNextStartedActivities();
		click(main, R.id.main_set);
		assertEquals(SettingActivity.class.getName(), started(main).getComponent().getClassName());

		SettingActivity s = start(SettingActivity.class);
		// With no PIN, neither modify nor remove is visible; only set is offered.
		assertFalse(s.findViewById(R.id.setting_modify_pwd).isShown() || s.findViewById(R.id.setting_close_pwd).isShown());
		click(s, R.id.setting_set_pwd);
		assertEquals("on", started(s).getStringExtra("psdSwitch"));

		withPin("1234");
		s = start(SettingActivity.class);
		assertFalse(s.findViewById(R.id.setting_set_pwd).isShown());
		click(s, R.id.setting_modify_pwd);
		assertEquals("modify", started(s).getStringExtra("psdSwitch"));
		click(s, R.id.setting_close_pwd);
		assertEquals("off", started(s).getStringExtra("psdSwitch"));
	}

	@Test
	public void setPinNeedsTwoMatchingEntries() throws Exception {
		PasswordActivity a = password("on");
		// Takes the second child of the delete key's parent and checks that it is visible on
		// screen and that the first PIN box has a background.
		View word = ((ViewGroup) a.findViewById(R.id.tv_delete_activity_password).getParent()).getChildAt(1);
		assertTrue(word.getGlobalVisibleRect(new Rect()) && a.findViewById(R.id.et_pwd1).getBackground() != null);
		pin(a, "1234");
		assertEquals(app.getString(R.string.please_input_pwd_again), info(a));
		// A second entry that differs gives not_equals, and the prompt returns to asking for the
		// first entry.
		pin(a, "1235");
		toast(R.string.not_equals);
		assertEquals(app.getString(R.string.please_input_pwd), info(a));
		// Delete removes the 9, so the first entry is 1234; the next 1234 then matches it.
		pin(a, "129x34");
		pin(a, "1234");
		toast(R.string.set_psd_success);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("1234", settings().getPassword());
		assertTrue(settings().isPasswordEnabled());
		// Setting a PIN also sets the stored alarm state to 1, and removing it sets the state back
		// to 0.
		assertEquals(1, AlarmConfigStore.load().getState());
	}

	@Test
	public void changePinChecksOldAndNeedsANewOne() throws Exception {
		withPin("1234");
		PasswordActivity a = password("modify");
		pin(a, "1111");
		toast(R.string.password_error);
		pin(a, "1234");
		assertEquals(app.getString(R.string.please_input_new_pwd), info(a));
		// Entering the old PIN again as the new one is refused with please_input_new_pwd_again.
		pin(a, "1234");
		toast(R.string.please_input_new_pwd_again);
		pin(a, "5678");
		pin(a, "5678");
		toast(R.string.set_psd_success);
		assertEquals("5678", settings().getPassword());
	}

	@Test
	public void removePinNeedsThePin() throws Exception {
		withPin("1234");
		PasswordActivity a = password("off");
		pin(a, "4321");
		toast(R.string.password_error);
		// A wrong PIN keeps the screen open, and only the right one finishes it.
		assertFalse(a.isFinishing());
		pin(a, "1234");
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertFalse(settings().isPasswordEnabled());
		assertEquals(0, AlarmConfigStore.load().getState());
	}

	@Test
	public void launchVerifiesThePin() throws Exception {
		withPin("1234");
		VerifyActivity v = start(VerifyActivity.class);
		pin(v, "1239");
		toast(R.string.password_error);
		assertFalse(v.isFinishing());
		// After a wrong PIN no screen is opened.
		assertEquals(null, shadowOf(v).getNextStartedActivity());
		pin(v, "1234");
		Intent cloud = started(v);
		assertEquals(CloudviewActivity.class.getName(), cloud.getComponent().getClassName());
		// The account is saved only now, so the login screen started from the captured intent
		// fills in the name from the stored account.
		AccountStore.getInstance(app).saveAccount("alice", "alice123");
		CloudviewActivity login = start(CloudviewActivity.class, cloud);
		assertEquals("alice", ((TextView) login.findViewById(R.id.loginname_activity_cloudview)).getText().toString());

		// With launch state 1, and with launch state 0 plus login status 0, a correct PIN opens
		// MainActivity instead of the login screen.
		settings().setLaunchState(1);
		v = start(VerifyActivity.class);
		pin(v, "1234");
		assertEquals(MainActivity.class.getName(), started(v).getComponent().getClassName());
		settings().setLaunchState(0);
		settings().setLoginStatus(0);
		v = start(VerifyActivity.class);
		pin(v, "1234");
		assertEquals(MainActivity.class.getName(), started(v).getComponent().getClassName());
	}
}
