/*
 * Robolectric tests of the alarm push settings against the CloudServer stub: the main screen's
 * bell that turns push on and off, the event entry, EventSettingActivity's master, sleep and
 * device switches, sleep times, saving, the dialog on leaving with changes, and the unread-event
 * badge. Helpers read drawable resource ids, send stub requests under alice's token and tap the
 * settings navigation bar. Several tests set AppState.token to a value the stub refuses and later
 * restore aliceToken for the next steps.
 */
package com.valbevan.vssmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.valbevan.vssmobile.data.DeviceDataManager;
import com.valbevan.vssmobile.data.DeviceSyncStore;
import com.valbevan.vssmobile.event.EventActivity;
import com.valbevan.vssmobile.event.EventSettingActivity;
import com.valbevan.vssmobile.manager.CloudManager;
import com.valbevan.vssmobile.model.DeviceInfo;
import com.valbevan.vssmobile.utils.AppState;
import com.valbevan.vssmobile.view.DeviceUINavigationBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AlarmPushTest extends AppHarness {
	/**
	 * alice's own token, kept apart from AppState.token, which tests overwrite to force refusals;
	 * cloud() uses this one.
	 */
	private String aliceToken;

	/**
	 * Icons are compared by the resource id the drawable was created from, such as
	 * R.drawable.alarm_c.
	 */
	private static int img(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	private JSONObject cloud(String method, Object... fields) throws Exception {
		JSONObject q = new JSONObject().put("method", method).put("token", aliceToken);
		// fields alternates names and values and must have even length: ("beginTime", "23:15:00",
		// "endTime", "06:45:59") adds two keys.
		for (int i = 0; i < fields.length; i += 2) {
			q.put((String) fields[i], fields[i + 1]);
		}
		return CloudServer.call(q);
	}

	private void alice() throws Exception {
		loggedInAsAlice();
		// Taken right after login so later token swaps don't break the stub calls.
		aliceToken = AppState.token;
	}

	private void saveDevice(String uuid) {
		// A local device with only its uuid set, enough for the badge test to add devices.
		DeviceInfo d = new DeviceInfo();
		d.setDeviceUuid(uuid);
		DeviceDataManager.current().saveDevice(d);
	}

	@Test
	public void bellShowsCloudSettingAndTogglesIt() throws Exception {
		alice();
		// Sleep times are set first; the last check shows that two toggles from the bell leave
		// 23:15:00 in place.
		cloud("alarmpush.set", "beginTime", "23:15:00", "endTime", "06:45:59");
		final MainActivity main = start(MainActivity.class);
		// alarm is the bell's on icon and alarm_c its off icon, as the toggles below show.
		waitUntil(() -> img(main.findViewById(R.id.main_alarm)) == R.drawable.alarm);
		click(main, R.id.main_alarm);
		toast(R.string.alarmpush_close_successful);
		assertEquals(R.drawable.alarm_c, img(main.findViewById(R.id.main_alarm)));
		assertFalse(cloud("alarmpush.get").getBoolean("enabled"));

		// A fresh MainActivity shows the off icon again, read back from the setting.
		final MainActivity again = start(MainActivity.class);
		assertEquals(R.drawable.alarm_c, img(again.findViewById(R.id.main_alarm)));
		click(again, R.id.main_alarm);
		toast(R.string.alarmpush_open_successful);
		assertEquals(R.drawable.alarm, img(again.findViewById(R.id.main_alarm)));
		assertTrue(cloud("alarmpush.get").getBoolean("enabled"));
		assertEquals("23:15:00", cloud("alarmpush.get").getString("beginTime"));
	}

	@Test
	public void bellShowsFailureWhenCloudRefuses() throws Exception {
		alice();
		// A token the stub refuses makes the bell tap toast alarmpush_open_fail and keep the off
		// icon.
		AppState.token = "unknown";
		MainActivity main = start(MainActivity.class);
		click(main, R.id.main_alarm);
		toast(R.string.alarmpush_open_fail);
		assertEquals(R.drawable.alarm_c, img(main.findViewById(R.id.main_alarm)));
	}

	@Test
	public void loggedOutBellIsGreyAndEventsNeedLogin() throws Exception {
		MainActivity main = start(MainActivity.class);
		// Logged out, the bell is alarm_gray and disabled.
		assertEquals(R.drawable.alarm_gray, img(main.findViewById(R.id.main_alarm)));
		assertFalse(main.findViewById(R.id.main_alarm).isEnabled());
		// Toasts and queued activities from start-up are cleared so the checks see only what the
		// tap causes.
		ShadowToast.reset();
		shadowOf(main).clearNextStartedActivities();
		click(main, R.id.main_event);
		toast(R.string.sync_login_first);
		// The event entry must start nothing when no one is logged in.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void eventEntryOpensEventsAndTheirSettings() throws Exception {
		alice();
		MainActivity main = start(MainActivity.class);
		shadowOf(main).clearNextStartedActivities();
		click(main, R.id.main_event);
		assertEquals(EventActivity.class.getName(), started(main).getComponent().getClassName());
		EventActivity events = start(EventActivity.class);
		((DeviceUINavigationBar) events.findViewById(R.id.navigation_event)).getBtn_right().performClick();
		assertEquals(EventSettingActivity.class.getName(), started(events).getComponent().getClassName());
	}

	/** Opens the push settings with the account's cloud list in and waits for the download. */
	private EventSettingActivity openSettings() throws Exception {
		// The device list is fetched first so the settings list has rows.
		CloudManager.getInstance().fetchDevices(null);
		waitUntil(() -> CloudManager.getInstance().getDeviceList().size() > 0);
		final EventSettingActivity a = start(EventSettingActivity.class);
		// A non-empty begin time means the cloud configuration has been shown.
		waitUntil(() -> text(a, R.id.sleep_begin_time).length() > 0);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static View row(Activity a, int i) {
		ListView lv = (ListView) a.findViewById(R.id.event_setting_lv);
		// populateItems lays out the rows so getChildAt finds them; i is the visible position.
		shadowOf(lv).populateItems();
		return lv.getChildAt(i).findViewById(R.id.event_setting_item_switch);
	}

	private static void navigate(Activity a, boolean right) {
		// right true taps save, false taps back.
		DeviceUINavigationBar bar = (DeviceUINavigationBar) a.findViewById(R.id.navigation_activity_event_setting);
		(right ? bar.getBtn_right() : bar.getBtn_left()).performClick();
	}

	@Test
	public void settingsShowCloudConfigurationAndDevices() throws Exception {
		alice();
		// With push and sleep on, both switches show switch_on and the sleep time row is visible.
		cloud("alarmpush.set", "enabled", true, "sleep", true, "beginTime", "23:00:00", "endTime", "06:30:59");
		EventSettingActivity a = openSettings();
		assertEquals(R.drawable.switch_on, img(a.findViewById(R.id.push_switch)));
		assertEquals(R.drawable.switch_on, img(a.findViewById(R.id.sleep_switch)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.sleep_time).getVisibility());
		assertEquals("23:00:00", text(a, R.id.sleep_begin_time));
		assertEquals("06:30:59", text(a, R.id.sleep_end_time));
		// The list has one row, named Front door, whose switch starts off.
		assertEquals(1, ((ListView) a.findViewById(R.id.event_setting_lv)).getCount());
		assertEquals(R.drawable.switch_off, img(row(a, 0)));
		assertEquals("Front door", ((TextView) ((View) row(a, 0).getParent()).findViewById(R.id.event_setting_item_name)).getText());
	}

	@Test
	public void switchesFollowTheMasterSwitch() throws Exception {
		alice();
		EventSettingActivity a = openSettings();
		View sleepTime = a.findViewById(R.id.sleep_time);
		// Without a stored setting, sleep is off and its time row hidden.
		assertEquals(View.GONE, sleepTime.getVisibility());
		click(a, R.id.sleep_switch);
		assertEquals(R.drawable.switch_on, img(a.findViewById(R.id.sleep_switch)));
		assertEquals(View.VISIBLE, sleepTime.getVisibility());

		// Turning the master switch off greys the sleep and device switches and hides the sleep
		// times; taps on them then change nothing.
		click(a, R.id.push_switch);
		assertEquals(R.drawable.switch_off, img(a.findViewById(R.id.push_switch)));
		assertEquals(R.drawable.switch_off_gray, img(a.findViewById(R.id.sleep_switch)));
		assertEquals(View.GONE, sleepTime.getVisibility());
		assertEquals(R.drawable.switch_off_gray, img(row(a, 0)));
		click(a, R.id.sleep_switch);
		row(a, 0).performClick();
		assertEquals(View.GONE, sleepTime.getVisibility());
		assertEquals(R.drawable.switch_off_gray, img(row(a, 0)));

		// Turning it on again brings back the sleep switch's earlier on state, and the device
		// switch works again.
		click(a, R.id.push_switch);
		assertEquals(R.drawable.switch_on, img(a.findViewById(R.id.sleep_switch)));
		assertEquals(View.VISIBLE, sleepTime.getVisibility());
		row(a, 0).performClick();
		assertEquals(R.drawable.switch_on, img(row(a, 0)));
	}

	private void pickTime(Activity a, int id, int hour, int minute) {
		click(a, id);
		// The tap opens a TimePickerDialog; setting hour and minute and pressing OK writes the
		// field.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void saveUploadsConfigurationAndRegistrations() throws Exception {
		alice();
		// A second cloud device VSS0002 and a stored phone token are added, and VSS0002 starts
		// locally with push type 0.
		cloud("device.add", "uuid", "VSS0002", "name", "Garage", "password", "admin2");
		cloud("alarmpush.set", "appDeviceToken", "phone-token");
		DeviceSyncStore.getInstance(app).setPushType("VSS0002", 0);
		EventSettingActivity a = openSettings();
		// Both device rows are flipped, then sleep is turned on and its times picked.
		row(a, 0).performClick();
		row(a, 1).performClick();
		click(a, R.id.sleep_switch);
		pickTime(a, R.id.sleep_begin_time, 7, 5);
		pickTime(a, R.id.sleep_end_time, 22, 30);
		// Begin times get seconds 00 and end times 59: 7:05 becomes 07:05:00 and 22:30 becomes
		// 22:30:59 on the stub.
		assertEquals("07:05:00", text(a, R.id.sleep_begin_time));
		navigate(a, true);
		toast(R.string.push_upload_success);
		assertTrue(a.isFinishing());
		JSONObject config = cloud("alarmpush.get");
		assertEquals("07:05:00 22:30:59 true", config.getString("beginTime") + " " + config.getString("endTime") + " " + config.getBoolean("sleep"));
		// The phone token set beforehand must survive the upload.
		assertEquals("phone-token", config.getString("appDeviceToken"));
		assertEquals(0, DeviceSyncStore.getInstance(app).getPushType("VSS0001"));
		// The push types stored locally after saving: VSS0001 ends at 0 and VSS0002 at 1.
		assertEquals(1, DeviceSyncStore.getInstance(app).getPushType("VSS0002"));
	}

	@Test
	public void refusedUploadShowsFailureAndStays() throws Exception {
		alice();
		EventSettingActivity a = openSettings();
		click(a, R.id.push_switch);
		// With a refused token the save toasts push_upload_fail, the screen stays and the stub
		// keeps push enabled.
		AppState.token = "unknown";
		navigate(a, true);
		toast(R.string.push_upload_fail);
		assertFalse(a.isFinishing());
		assertTrue(cloud("alarmpush.get").getBoolean("enabled"));

		AppState.token = aliceToken;
		// A row tap under an expired token, then two saves with the good token: each save toasts
		// push_upload_fail and the screen stays open.
		a = openSettings();
		AppState.token = "expired";
		row(a, 0).performClick();
		AppState.token = aliceToken;
		ShadowToast.reset();
		navigate(a, true);
		toast(R.string.push_upload_fail);
		ShadowToast.reset();
		navigate(a, true);
		toast(R.string.push_upload_fail);
		assertFalse(a.isFinishing());
	}

	@Test
	public void backWithChangesAsksToSave() throws Exception {
		alice();
		EventSettingActivity a = openSettings();
		// Back with no changes finishes at once, and no dialog appears.
		navigate(a, false);
		assertTrue(a.isFinishing());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		a = openSettings();
		click(a, R.id.push_switch);
		navigate(a, false);
		// Cancel in the dialog drops the change: the screen finishes and the stub keeps push
		// enabled.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.event_set_cancel).performClick();
		assertTrue(a.isFinishing());
		assertTrue(cloud("alarmpush.get").getBoolean("enabled"));

		a = openSettings();
		click(a, R.id.push_switch);
		// The hardware back key with a change shows the dialog too; confirm uploads, finishes and
		// leaves push disabled.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(a.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.event_set_confrim).performClick();
		toast(R.string.push_upload_success);
		assertTrue(a.isFinishing());
		assertFalse(cloud("alarmpush.get").getBoolean("enabled"));

		cloud("alarmpush.set", "enabled", true);
		a = openSettings();
		row(a, 0).performClick();
		navigate(a, false);
		// Dismissing the dialog keeps the screen and its change; a second tap on the same row,
		// then save, leaves VSS0001 at type 1.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		row(a, 0).performClick();
		ShadowToast.reset();
		navigate(a, true);
		toast(R.string.push_upload_success);
		assertEquals(1, DeviceSyncStore.getInstance(app).getPushType("VSS0001"));
	}

	@Test
	public void settingsWithoutSessionAskForLogin() throws Exception {
		// Opened with no session, the settings screen toasts sync_login_first.
		start(EventSettingActivity.class);
		toast(R.string.sync_login_first);
	}

	@Test
	public void unreadBadgeFollowsCloudEventsOfSavedDevices() throws Exception {
		alice();
		saveDevice("VSS0002");
		// Starts from a stale count of 5; with only VSS0002 saved the count falls to 0 and the
		// badge hides.
		AppState.unreadEventCount = 5;
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		final View badge = c.get().findViewById(R.id.main_event_unread_count);
		waitUntil(() -> badge.getVisibility() == View.GONE && AppState.unreadEventCount == 0);
		saveDevice("VSS0001");
		// After VSS0001 is saved, pause and resume refresh the count, here to 3 cloud events, and
		// show the badge.
		c.pause().resume();
		// A width above 0 shows the badge has been laid out, not just made visible.
		waitUntil(() -> badge.getVisibility() == View.VISIBLE && badge.getWidth() > 0);
		assertEquals(3, AppState.unreadEventCount);
	}
}
