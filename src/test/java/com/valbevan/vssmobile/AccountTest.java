/*
 * Robolectric tests of the account flows against the CloudServer stub: logging in from
 * CloudviewActivity, entering locally, registering, password recovery, logging out from the head
 * image, changing the password and logging in again with a saved account. Each test drives views
 * through the harness helpers, then checks toasts, the activities started, MainActivity's
 * logged-in or logged-out look through mainUser, account slot 1 in AccountStore, settings values
 * and the stub's own login replies.
 */
package com.valbevan.vssmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.valbevan.vssmobile.data.AccountStore;
import com.valbevan.vssmobile.media.MediaPathHelper;
import com.valbevan.vssmobile.more.ModifyPasswordActivity;
import com.valbevan.vssmobile.sync.LogoutActivity;
import com.valbevan.vssmobile.sync.RecoveryPswd;
import com.valbevan.vssmobile.utils.AppState;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

public class AccountTest extends AppHarness {
	/**
	 * Types both fields and taps log in, then returns what started gives; callers read its
	 * component to check that MainActivity opened.
	 */
	private Intent logIn(CloudviewActivity a, String name, String password) throws Exception {
		type(a, R.id.loginname_activity_cloudview, name);
		type(a, R.id.password_activity_cloudview, password);
		click(a, R.id.login_activity_cloudview);
		return started(a);
	}

	/** The name MainActivity shows, null for the logged-out look (log-in link, no name), "?" for a mix. */
	static String mainUser(MainActivity m) {
		// Exactly one of the log-in link and the name should be visible, so a half-updated screen
		// fails the name checks.
		boolean login = m.findViewById(R.id.main_login).getVisibility() == View.VISIBLE;
		TextView user = (TextView) m.findViewById(R.id.main_user);
		boolean named = user.getVisibility() == View.VISIBLE;
		// Link shown and name hidden gives null, link hidden and name shown gives the name text,
		// and both or neither give "?".
		return login == named ? "?" : named ? user.getText().toString() : null;
	}

	private int cloudLogin(String name, String password) throws Exception {
		// Asks the stub directly, without the app, and returns its state: the password test
		// expects 0 for the current password and -3 for a replaced one.
		return CloudServer.call(new JSONObject().put("method", "user.login").put("name", name).put("password", password)).getInt("state");
	}

	private void finished(final Activity a) throws Exception {
		// Polls through waitUntil until the activity reports that it is finishing.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	@Test
	public void loginChecksFieldsRejectsWrongPasswordAndEntersMainWithSavedAccount() throws Exception {
		CloudviewActivity c = start(CloudviewActivity.class);
		// An empty name must be caught with the sync_username_null toast.
		click(c, R.id.login_activity_cloudview);
		toast(R.string.sync_username_null);
		type(c, R.id.loginname_activity_cloudview, "alice");
		type(c, R.id.password_activity_cloudview, "wrong");
		click(c, R.id.login_activity_cloudview);
		// A wrong password must show the alertMsg14 toast and leave the screen open for the next
		// try.
		toast(R.string.alertMsg14);
		assertEquals(".MainActivity", logIn(c, "alice", "alice123").getComponent().getShortClassName());
		// The head image is saved as media/<name>_headimage.jpeg under the files directory; the
		// wait allows for the save coming later.
		waitUntil(() -> new File(app.getFilesDir(), "media/alice_headimage.jpeg").exists());
		assertEquals(0, settings().getLoginStatus());
		// Slot 1 holds the name at index 0 and the password at index 1.
		assertEquals("alice", AccountStore.getInstance(app).getAccount(1)[0]);
		assertEquals("alice", mainUser(start(MainActivity.class)));
	}

	@Test
	public void localEnterOpensMainLoggedOut() throws Exception {
		CloudviewActivity c = start(CloudviewActivity.class);
		click(c, R.id.cloud_view_localenter);
		assertEquals(".MainActivity", started(c).getComponent().getShortClassName());
		// Local entry records launch state 1 and leaves MainActivity logged out.
		assertEquals(1, settings().getLaunchState());
		assertNull(mainUser(start(MainActivity.class)));
	}

	@Test
	public void registerShowsSuccessAndNewAccountLogsIn() throws Exception {
		CloudviewActivity c = start(CloudviewActivity.class);
		click(c, R.id.register_activity_cloudview);
		// The register Intent is kept so its result can be handed back to c through receiveResult.
		Intent asked = started(c);
		CloudregisterActivity r = start(CloudregisterActivity.class, asked);
		type(r, R.id.register_name, "dave");
		type(r, R.id.register_password, "dave123");
		type(r, R.id.register_confirm, "dave123");
		click(r, R.id.register_submit);
		finished(r);
		shadowOf(c).receiveResult(asked, shadowOf(r).getResultCode(), null);
		// Success is shown in a dialog whose text_remind_dialog view carries the
		// sync_register_success string.
		TextView shown = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_remind_dialog);
		assertEquals(app.getString(R.string.sync_register_success), shown.getText().toString());
		assertEquals(".MainActivity", logIn(c, "dave", "dave123").getComponent().getShortClassName());
	}

	@Test
	public void recoveryTellsSentOrNoSuchAccount() throws Exception {
		CloudviewActivity c = start(CloudviewActivity.class);
		click(c, R.id.cloud_view_pswd_back);
		RecoveryPswd r = start(RecoveryPswd.class, started(c));
		// An unknown name toasts recovery_fail; a known name on the same screen toasts
		// recovery_success.
		type(r, R.id.recovery_name, "nobody");
		click(r, R.id.recovery_submit);
		toast(R.string.recovery_fail);
		type(r, R.id.recovery_name, "alice");
		click(r, R.id.recovery_submit);
		toast(R.string.recovery_success);
	}

	@Test
	public void headOpensLogoutAndLogOutRestoresLoggedOutLook() throws Exception {
		loggedInAsAlice();
		MainActivity m = start(MainActivity.class);
		assertEquals("alice", mainUser(m));
		click(m, R.id.main_head);
		LogoutActivity l = start(LogoutActivity.class, started(m));
		click(l, R.id.logout_modify);
		assertEquals(ModifyPasswordActivity.class.getName(), started(l).getComponent().getClassName());
		click(l, R.id.logout_button);
		// Logging out must switch the still-open MainActivity m to the logged-out look and empty
		// slot 1.
		assertNull(mainUser(m));
		assertNull(AccountStore.getInstance(app).getAccount(1));
		click(m, R.id.main_user);
		CloudviewActivity c = start(CloudviewActivity.class, started(m));
		type(c, R.id.loginname_activity_cloudview, "alice");
		type(c, R.id.password_activity_cloudview, "alice123");
		click(c, R.id.login_activity_cloudview);
		// After logging in again the cloud screen finishes and m, never restarted, shows alice
		// again.
		waitUntil(() -> c.isFinishing() && "alice".equals(mainUser(m)));
	}

	@Test
	public void modifyPasswordChecksFieldsAndLogsInWithNewPassword() throws Exception {
		loggedInAsAlice();
		final String oldToken = AppState.token;
		ModifyPasswordActivity p = start(ModifyPasswordActivity.class);
		// Each row gives the old, new and confirm entries and the name of the expected toast
		// string, looked up by getIdentifier; only the last row changes the password.
		String[][] cases = {{"", "", "", "please_input_old_pwd"}, {"alice123", "", "", "please_input_new_pwd"},
				{"alice123", "n", "", "sync_confirm_password_null"}, {"alice123", "n", "m", "sync_password_donot_match"},
				{"bad", "n", "n", "old_psd_error"}, {"alice123", "alice123", "alice123", "psd_no_change"},
				{"alice123", "new456", "new456", "psd_success"}};
		for (String[] k : cases) {
			type(p, R.id.edittext_oldpassword_activity_modifypassword, k[0]);
			type(p, R.id.edittext_password_activity_modifypassword, k[1]);
			type(p, R.id.edittext_confirm_password_activity_modifypassword, k[2]);
			click(p, R.id.modify_activity_modifypassword);
			toast(app.getResources().getIdentifier(k[3], "string", app.getPackageName()));
		}
		// A successful change brings a new token and a new saved password; the stub then refuses
		// the old password with -3 and accepts the new one.
		assertNotEquals(oldToken, AppState.token);
		assertEquals("new456", AccountStore.getInstance(app).getAccount(1)[1]);
		assertEquals(-3, cloudLogin("alice", "alice123"));
		assertEquals(0, cloudLogin("alice", "new456"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savedAccountLogsInAgainAndShowsCachedHeadImage() throws Exception {
		// Status 0 and a saved account in slot 1 let MainActivity log in on its own at start.
		settings().setLoginStatus(0);
		settings().setLoginType(6);
		AccountStore.getInstance(app).saveAccount("alice", "alice123");
		final MainActivity m = start(MainActivity.class);
		final File cached = new File(MediaPathHelper.getMediaPath(), "alice_headimage.jpeg");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Width 2 is the head bitmap width these tests wait for from the cloud image;
				// headWidth gives -1 while no bitmap is shown.
				return !AppState.token.isEmpty() && cached.exists() && headWidth(m) == 2;
			}
		});
		// next start, the cloud out of reach: the cached image is shown
		CloudServer.stop();
		// With the stub stopped and the token cleared, the same width shows that the cached file
		// is what gets displayed.
		AppState.token = "";
		assertEquals(2, headWidth(start(MainActivity.class)));
	}

	static int headWidth(MainActivity m) {
		// A null or non-bitmap drawable fails the instanceof and gives -1.
		Object d = ((ImageView) m.findViewById(R.id.main_head)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}
}
