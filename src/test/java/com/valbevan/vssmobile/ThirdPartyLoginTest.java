/*
 * Tests sign-in through the three third-party icons and through the Login screen that the
 * vimarlogin button opens, with the outcome of the third-party platform set through
 * Platform.outcome. Each sign-in must reach MainActivity, store its login type, and show its user
 * name on main. The last test saves each type as a former login and checks that MainActivity logs
 * in again at start, replacing the saved "old-token".
 */
package com.valbevan.vssmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import cn.sharesdk.framework.Platform;

import com.valbevan.vssmobile.data.AccountStore;
import com.valbevan.vssmobile.utils.AppState;
import com.valbevan.vssmobile.vimarlogin.Login;

import org.junit.Test;

import java.util.concurrent.Callable;

public class ThirdPartyLoginTest extends AppHarness {
	/**
	 * Each row pairs an icon id with the login type expected in the settings afterwards; NICKS
	 * holds the expected user names in the same order.
	 */
	private static final int[][] ICONS = {{R.id.qqlogin, 1}, {R.id.weixinlogin, 5}, {R.id.facebooklogin, 3}};
	private static final String[] NICKS = {"QQ user", "Wechat user", "Facebook user"};

	private void installWechat() {
		PackageInfo p = new PackageInfo();
		// Installing this package makes the app find the client for the weixinlogin icon; without
		// it that icon only shows thirdparty_wechat.
		p.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(p);
	}

	private String enteredMain(Activity a) throws Exception {
		return started(a).getComponent().getShortClassName();
	}

	/** Signs in on the Vimar screen opened from the login screen, hands its result back; returns the screen entered next. */
	private String vimarSignIn(CloudviewActivity c) throws Exception {
		click(c, R.id.vimarlogin);
		Intent asked = started(c);
		// The same intent starts the sign-in screen and later identifies its result to the login
		// screen.
		final Login l = start(Login.class, asked);
		type(l, R.id.vimar_email, "carol@vimar.example");
		type(l, R.id.vimar_password, "carol123");
		click(l, R.id.vimar_login_button);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return l.isFinishing();
			}
		});
		// The sign-in screen's result code and intent are handed back to the login screen with the
		// request intent, as a finished activity's result would be.
		shadowOf(c).receiveResult(asked, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
		return enteredMain(c);
	}

	@Test
	public void qqWechatFacebookLogInUnderTheirType() throws Exception {
		installWechat();
		for (int i = 0; i < ICONS.length; i++) {
			CloudviewActivity c = start(CloudviewActivity.class);
			click(c, ICONS[i][0]);
			assertEquals(".MainActivity", enteredMain(c));
			assertEquals(ICONS[i][1], settings().getLoginType());
			assertEquals(NICKS[i], AccountTest.mainUser(start(MainActivity.class)));
		}
	}

	@Test
	public void failedCancelledOrMissingClientShowItsToast() throws Exception {
		CloudviewActivity c = start(CloudviewActivity.class);
		click(c, R.id.weixinlogin);
		toast(R.string.thirdparty_wechat);
		// An outcome of -1 gives home_login_error and -2 gives home_login_cancel, and neither
		// stores a login type.
		Platform.outcome = -1;
		click(c, R.id.qqlogin);
		toast(R.string.home_login_error);
		Platform.outcome = -2;
		click(c, R.id.facebooklogin);
		toast(R.string.home_login_cancel);
		assertEquals(0, settings().getLoginType());

		settings().setLoginStatus(0);
		settings().setLoginType(5);
		AccountStore.getInstance(app).saveAccount(NICKS[1], "old-token");
		// No assertion follows: the test requires only that clicking scan on main with this saved
		// third-party account throws nothing.
		click(start(MainActivity.class), R.id.main_scan);
	}

	@Test
	public void vimarAccountLogsInWithType7() throws Exception {
		assertEquals(".MainActivity", vimarSignIn(start(CloudviewActivity.class)));
		assertEquals(7, settings().getLoginType());
		assertEquals("carol@vimar.example", AccountTest.mainUser(start(MainActivity.class)));
	}

	@Test
	public void nextStartLogsInAgainForEachType() throws Exception {
		installWechat();
		vimarSignIn(start(CloudviewActivity.class));
		int[] types = {1, 5, 3, 7};
		String[] names = {NICKS[0], NICKS[1], NICKS[2], "carol@vimar.example"};
		for (int i = 0; i < types.length; i++) {
			settings().setLoginStatus(0);
			settings().setLoginType(types[i]);
			AccountStore.getInstance(app).saveAccount(names[i], "old-token");
			AppState.token = "";
			// Reset as in a new process, so that main runs its first login again on start.
			MainActivity.initialLoginPending = true;
			final MainActivity m = start(MainActivity.class);
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					// Waits until the stored value that was saved as "old-token" is replaced,
					// which the new login does.
					return !AccountStore.getInstance(app).getAccount(1)[1].equals("old-token");
				}
			});
			assertFalse(AppState.token.isEmpty());
			assertEquals(names[i], AccountTest.mainUser(m));
			assertEquals(names[i], AppState.userName);
		}
	}
}
