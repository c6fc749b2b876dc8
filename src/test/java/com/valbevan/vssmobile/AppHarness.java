/*
 * Base class for the Robolectric tests below. Before each test it restarts the local CloudServer,
 * points NetworkApi at the URL the server returns, and clears the app's static state (AppState
 * fields, edition, Platform.outcome, and singletons nulled by reflection), so each test begins as
 * a new process would. After each test it keeps idling the main looper for about a second, so
 * background work that test started reports back within it. The helpers start activities, type
 * into and click views, and poll the main looper until a condition, a started activity or a toast
 * shows up.
 */
package com.valbevan.vssmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cloudstub.CloudServer;
import cn.sharesdk.framework.Platform;

import com.valbevan.mobilelogic.Logic;
import com.valbevan.mobilelogic.VssManager;
import com.valbevan.vssmobile.common.AppContext;
import com.valbevan.vssmobile.common.ProductEdition;
import com.valbevan.vssmobile.data.AppInitializer;
import com.valbevan.vssmobile.data.DeviceDataManager;
import com.valbevan.vssmobile.http.NetworkApi;
import com.valbevan.vssmobile.manager.CloudManager;
import com.valbevan.vssmobile.manager.LogicManager;
import com.valbevan.vssmobile.utils.AppConfig;
import com.valbevan.vssmobile.utils.AppSettings;
import com.valbevan.vssmobile.utils.AppState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Each test starts as a new process would: fresh statics, a fresh cloud stand-in that the app's settings point at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected Application app;
	protected String cloudUrl;

	@Before
	public void freshProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Stopping first means start() hands back a fresh server even when an earlier test left
		// one running; its URL serves as both server addresses.
		CloudServer.stop();
		cloudUrl = CloudServer.start();
		NetworkApi.setServerUrls(cloudUrl, cloudUrl, "127.0.0.1");
		AppState.token = "";
		AppState.userName = "";
		AppState.password = "";
		AppState.headImageUrl = "";
		AppState.needSyncDevices = true;
		AppState.needClearRecords = true;
		AppState.unreadEventCount = 0;
		AppConfig.edition = ProductEdition.VSS_Base;
		Platform.outcome = 0;
		VssManager.instance().logout();
		MainActivity.instance = null;
		MainActivity.initialLoginPending = true;
		// These private statics are nulled by reflection, so the next access builds them again
		// instead of reusing objects from an earlier test.
		setStatic(MainActivity.class, "settings", null);
		// Storage is set up for the new application before device data is loaded and before
		// CloudManager is initialised on it.
		AppInitializer.initialize(app);
		DeviceDataManager.load();
		setStatic(Logic.class, "instance", null);
		setStatic(LogicManager.class, "instance", null);
		CloudManager.getInstance().init(app);
		// CloudManager is not nulled by reflection the way Logic and LogicManager are, so its
		// device list is emptied here instead.
		CloudManager.getInstance().getDeviceList().clear();
		AppContext.getInstance().setDeviceListScreen(null);
	}

	/** Lets the workers a test started report back within that test. */
	@After
	public void settleWorkers() throws Exception {
		// The loop always runs for the full second, idling every 20 ms; it does not stop early
		// when the queue is empty.
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * f.set(null, value) only works on static fields; given an instance field it throws, and that
	 * exception fails the test.
	 */
	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected AppSettings settings() {
		return AppSettings.getInstance(app);
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		// The condition is tested before the deadline, so it is checked at least once, and a
		// condition that becomes true at the last poll still passes; with 20 ms sleeps a wait
		// holds roughly 500 polls.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	protected <T extends Activity> T start(Class<T> c) {
		return start(c, new Intent(app, c));
	}

	protected <T extends Activity> T start(Class<T> c, Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so its views and
		// resume-time work exist when it is returned.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Waits for the activity to start another and returns its intent (permission requests, which have no component, are skipped). */
	protected Intent started(final Activity a) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Starts that have no component, such as permission requests, are consumed and
				// dropped so that the first real screen is the one returned.
				while (shadowOf(a).peekNextStartedActivity() != null && shadowOf(a).peekNextStartedActivity().getComponent() == null) {
					shadowOf(a).getNextStartedActivity();
				}
				return shadowOf(a).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(a).getNextStartedActivity();
	}

	/** Waits for a toast with the string's text. */
	protected void toast(final int resId) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(app.getString(resId));
			}
		});
	}

	protected void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling after the click runs whatever the click handler posted to the main looper before
		// the test checks the outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Logs alice in with the cloud stand-in directly and saves her account, as a former login would. */
	protected void loggedInAsAlice() throws Exception {
		// The saved settings and account make screens see an existing login, and the token comes
		// from a direct user.login call to the server rather than through any login screen.
		settings().setLoginStatus(0);
		settings().setLoginType(6);
		com.valbevan.vssmobile.data.AccountStore.getInstance(app).saveAccount("alice", "alice123");
		AppState.token = CloudServer.call(new JSONObject().put("method", "user.login").put("name", "alice")
				.put("password", "alice123")).getString("token");
		AppState.userName = "alice";
	}
}
