package com.valbevan.vssmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.valbevan.vssmobile.data.AccountStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class LaunchTest extends AppHarness {
	/** The screens Splash opens, the one on top last. */
	private String launch(Intent intent) throws Exception {
		SplashActivity splash = start(SplashActivity.class, intent);
		Intent last = started(splash);
		noticeSeen = last.getStringExtra("noticeData");
		String opened = last.getComponent().getShortClassName();
		// getNextStartedActivity hands back the latest first
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			opened = i.getComponent().getShortClassName() + " " + opened;
		}
		return opened;
	}

	private String noticeSeen;

	private String launch() throws Exception {
		return launch(new Intent(app, SplashActivity.class));
	}

	@Test
	public void firstStartShowsLoginWithPrivacyConsentAndFetchesServerVersion() throws Exception {
		assertEquals(".CloudviewActivity .more.PrivacyPolicyActivity", launch());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return settings().getServerVersion() == 20180511;
			}
		});
	}

	@Test
	public void localModeChosenBeforeOpensMain() throws Exception {
		settings().setLaunchState(1);
		settings().setPrivacyAccepted(true);
		assertEquals(".MainActivity", launch());
	}

	@Test
	public void savedAccountOpensMainWithNotice() throws Exception {
		settings().setPrivacyAccepted(true);
		AccountStore.getInstance(app).saveAccount("alice", "alice123");
		assertEquals(".MainActivity", launch(new Intent(app, SplashActivity.class).putExtra("noticeData", "{\"mediakey\":\"VSS0001_1\"}")));
		assertEquals("{\"mediakey\":\"VSS0001_1\"}", noticeSeen);
	}

	@Test
	public void appLockOpensVerify() throws Exception {
		settings().setPrivacyAccepted(true);
		settings().setPasswordEnabled(true);
		assertEquals(".VerifyActivity", launch());
	}

	@Test
	public void noNetworkShowsToast() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		start(SplashActivity.class);
		assertEquals(app.getString(R.string.alertMsg20), ShadowToast.getTextOfLatestToast());
	}
}
