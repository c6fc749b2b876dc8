/*
 * Tests flows around MainActivity: privacy links and consent, the disagree dialog, opening events
 * from a notice, permission denial leading to app settings, double back to exit, network checks
 * with statistics upload on Wi‑Fi, the server update notice, and Logic callbacks reaching the
 * screens. Several tests reach private members through reflection: AppInitializer's db(),
 * CloudServer's stats and version. Network states are set through the ConnectivityManager shadow
 * before the code under test reads them.
 */
package com.valbevan.vssmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.valbevan.mobilelogic.LOGIC_DEVICE_LOGIN_PARAM;
import com.valbevan.mobilelogic.Logic;
import com.valbevan.vssmobile.data.AppInitializer;
import com.valbevan.vssmobile.data.DeviceDataManager;
import com.valbevan.vssmobile.home.devices.DeviceManageActivityTwo;
import com.valbevan.vssmobile.model.DeviceInfo;
import com.valbevan.vssmobile.more.PrivacyPolicyActivity;
import com.valbevan.vssmobile.more.VersionActivity;
import com.valbevan.vssmobile.utils.AppState;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class MainFlowTest extends AppHarness {
	/** The text VersionActivity shows after the screen's policy link is tapped. */
	private String policyLink(Activity a, int id) throws Exception {
		TextView t = (TextView) a.findViewById(id);
		((Spanned) t.getText()).getSpans(0, t.length(), ClickableSpan.class)[0].onClick(t);
		VersionActivity v = start(VersionActivity.class, started(a));
		return ((TextView) v.findViewById(R.id.version_text)).getText().toString();
	}

	private void back(Activity a) {
		// Both down and up are sent, because a real key press delivers both.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void privacyLinksShowPolicyAndAgreeIsRemembered() throws Exception {
		String policy = app.getString(R.string.privacy_policy_body);
		assertEquals(policy, policyLink(start(CloudviewActivity.class), R.id.privacy_policy));
		PrivacyPolicyActivity p = start(PrivacyPolicyActivity.class);
		assertEquals(policy, policyLink(p, R.id.privacy_policy_content1));
		back(p);
		// Back does not close the privacy screen; only agree finishes it.
		assertFalse(p.isFinishing());
		click(p, R.id.agree);
		assertTrue(p.isFinishing());
		// Once agreement has been stored, splash opens CloudviewActivity first.
		assertEquals(CloudviewActivity.class.getName(), started(start(SplashActivity.class)).getComponent().getClassName());
	}

	@Test
	public void disagreeDialogThinkAgainOrExit() throws Exception {
		// A second screen is open so the exit can be seen to close it too, not only the privacy
		// screen.
		Activity other = start(VersionActivity.class);
		PrivacyPolicyActivity p = start(PrivacyPolicyActivity.class);
		click(p, R.id.disagree);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.think_again).performClick();
		// think_again closes the dialog and leaves the screen open.
		assertFalse(d.isShowing() || p.isFinishing());
		click(p, R.id.disagree);
		d.findViewById(R.id.disagree_exit).performClick();
		assertTrue(p.isFinishing() && other.isFinishing());
	}

	/** Splash started with a notice for the saved account, its session logged in again or still open: the screens MainActivity opens, the top one first. */
	private String notice(String uuid, boolean running) throws Exception {
		// When not running, the test logs in directly and clears the token, so MainActivity logs
		// in again itself. When running, it keeps whatever token AppState already holds.
		if (!running) {
			loggedInAsAlice();
			AppState.token = "";
		}
		settings().setPrivacyAccepted(true);
		shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION");
		Intent intent = new Intent(app, SplashActivity.class).putExtra("noticeData", "{\"mediakey\":\"" + uuid + "_1\"}");
		MainActivity main = start(MainActivity.class, started(start(SplashActivity.class, intent)));
		Intent top = started(main);
		if (running) assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Intent below = shadowOf(main).getNextStartedActivity();
		// For example ".push.EventDetailActivity .event.EventActivity" when two screens open, or
		// ".event.EventActivity" alone.
		return top.getComponent().getShortClassName() + (below == null ? "" : " " + below.getComponent().getShortClassName());
	}

	@Test
	public void noticeOpensEventsWithDetailForOwnDevice() throws Exception {
		// VSS0003 opens events only; VSS0001 also puts the event detail on top, whether the
		// session is logged in again or still open.
		assertEquals(".event.EventActivity", notice("VSS0003", false));
		assertEquals(".push.EventDetailActivity .event.EventActivity", notice("VSS0001", false));
		assertEquals(".push.EventDetailActivity .event.EventActivity", notice("VSS0001", true));
	}

	@Test
	public void deniedPermissionsLeadToAppSettings() throws Exception {
		MainActivity main = start(MainActivity.class);
		PermissionsRequest r = shadowOf(main).getLastRequestedPermission();
		// The first request uses code 100 for four permissions. Three are granted and the fourth
		// denied (-1 is PERMISSION_DENIED), which leads to a second request with code 101. Denying
		// that one shows a dialog whose positive button opens the app's details settings with code
		// 110.
		assertEquals(100, r.requestCode);
		shadowOf(app).grantPermissions(r.requestedPermissions[0], r.requestedPermissions[1], r.requestedPermissions[2]);
		main.onRequestPermissionsResult(100, r.requestedPermissions, new int[]{0, 0, 0, -1});
		r = shadowOf(main).getLastRequestedPermission();
		assertEquals(101, r.requestCode);
		main.onRequestPermissionsResult(101, r.requestedPermissions, new int[]{-1});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult settingsScreen = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(110, settingsScreen.requestCode);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsScreen.intent.getAction());
	}

	@Test
	public void backTwiceExitsClosingEveryScreen() throws Exception {
		MainActivity main = start(MainActivity.class);
		Activity other = start(VersionActivity.class);
		back(main);
		// The first back only shows home_exit; the second finishes main and every other open
		// screen.
		toast(R.string.home_exit);
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing() && other.isFinishing());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void firstLoginResultChecksNetworkAndUploadsStatsOnWifi() throws Exception {
		// The private static db() is reached by reflection to seed one geo row and one click row.
		Method m = AppInitializer.class.getDeclaredMethod("db");
		m.setAccessible(true);
		SQLiteDatabase db = (SQLiteDatabase) m.invoke(null);
		db.execSQL("INSERT INTO geo VALUES ('10:00:00', '45.1', '9.2')");
		db.execSQL("INSERT INTO click VALUES ('10:00:01', 'preview')");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		loggedInAsAlice();
		AppState.token = "";
		MainActivity main = start(MainActivity.class);
		toast(R.string.network_wifi);
		// CloudServer's private stats map, keyed by table name, shows what was uploaded. The wait
		// ends when both tables have arrived and the local geo table is empty.
		Field f = CloudServer.class.getDeclaredField("stats");
		f.setAccessible(true);
		Map<String, JSONArray> stats = (Map<String, JSONArray>) f.get(null);
		waitUntil(() -> stats.size() == 2 && !db.rawQuery("SELECT * FROM geo", null).moveToFirst());
		// Each row is sent as its columns joined by commas: '10:00:00', '45.1', '9.2' becomes
		// "10:00:00,45.1,9.2".
		assertTrue(stats.get("geo").toString().contains("10:00:00,45.1,9.2"));
		assertTrue(stats.get("click").toString().contains("10:00:01,preview"));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// With Wi‑Fi reported disconnected, the check shows network_4G; with no active network at
		// all, it shows network_no.
		main.checkNetworkAndSync();
		toast(R.string.network_4G);
		shadowOf(cm).setActiveNetworkInfo(null);
		main.checkNetworkAndSync();
		toast(R.string.network_no);
	}

	@Test
	public void newerServerVersionTellsToUpdate() throws Exception {
		// The server version is raised before splash starts. Once the settings hold the new value,
		// main shows server_update.
		setStatic(CloudServer.class, "version", 20190101);
		settings().setLaunchState(1);
		settings().setPrivacyAccepted(true);
		Intent main = started(start(SplashActivity.class));
		waitUntil(() -> settings().getServerVersion() == 20190101);
		start(MainActivity.class, main);
		toast(R.string.server_update);
	}

	@Test
	public void logicCallbacksReachMain() throws Exception {
		start(MainActivity.class);
		DeviceManageActivityTwo list = start(DeviceManageActivityTwo.class);
		// Marking the server offline through Logic makes a screen show network_failToServer.
		Logic.instance().setServerOnline(false);
		toast(R.string.network_failToServer);
		DeviceInfo d = new DeviceInfo();
		d.setDeviceUuid("VSS0002");
		DeviceDataManager.current().saveDevice(d);
		ListView lv = (ListView) list.findViewById(R.id.device_manage_lv);
		// A device saved directly does not appear in the list yet; after Logic's checkDevice
		// reports on it, the list shows it.
		assertEquals(0, lv.getCount());
		LOGIC_DEVICE_LOGIN_PARAM p = new LOGIC_DEVICE_LOGIN_PARAM();
		p.ip = "VSS0002";
		Logic.instance().checkDevice(p, 1000);
		waitUntil(() -> lv.getCount() == 1);
	}
}
