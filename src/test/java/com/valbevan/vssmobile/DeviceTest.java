/*
 * Tests device handling: MainActivity's entry buttons, the device list and AddP2PDeviceActivity,
 * its input and duplicate checks, the direct check against a device, cloud binding under the
 * VSS_Laveiew_Mobile and VSS_Laview_Patrol editions, QR scanning through CaptureActivity, and the
 * offer after login to upload local devices. Devices are seeded through
 * DeviceDataManager.current(). The cloud side is checked by calling the server's device.list with
 * the current token. Tests that need a cloud account begin with loggedInAsAlice.
 */
package com.valbevan.vssmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.valbevan.vssmobile.common.ProductEdition;
import com.valbevan.vssmobile.data.DeviceDataManager;
import com.valbevan.vssmobile.data.DeviceSyncStore;
import com.valbevan.vssmobile.home.AddP2PDeviceActivity;
import com.valbevan.vssmobile.home.devices.DeviceManageActivityTwo;
import com.valbevan.vssmobile.media.LocalAlbumActivity;
import com.valbevan.vssmobile.model.DeviceInfo;
import com.valbevan.vssmobile.playview.BackPlayerActivity;
import com.valbevan.vssmobile.playview.RealPlayerActivity;
import com.valbevan.vssmobile.playview.RemotePlayerActivity;
import com.valbevan.vssmobile.utils.AppConfig;
import com.valbevan.vssmobile.utils.AppState;
import com.valbevan.vssmobile.view.DeviceUINavigationBar;
import com.zbar.lib.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class DeviceTest extends AppHarness {
	private void saveDevice(String uuid, String name) {
		DeviceInfo d = new DeviceInfo();
		d.setDeviceUuid(uuid);
		d.setName(name);
		d.setDeviceType(1);
		DeviceDataManager.current().saveDevice(d);
	}

	/**
	 * The add screen is confirmed with the navigation bar's right button, not with a view that has
	 * an id of its own.
	 */
	private void add(AddP2PDeviceActivity a, String uuid, String password) {
		type(a, R.id.home_addp2pdevice_p2p_devuuid, uuid);
		type(a, R.id.home_addp2pdevice_p2p_passwd, password);
		((DeviceUINavigationBar) a.findViewById(R.id.navigation_addp2pdevice)).getBtn_right().performClick();
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** uuid and password after the text is scanned through the QR button. */
	private String scan(AddP2PDeviceActivity a, String code) {
		// The scanner is started with the intent the add screen asked for. Its result is then fed
		// back through receiveResult with that same intent, so the add screen receives the reply
		// to its own request.
		click(a, R.id.home_addp2pdevice_p2p_2code);
		IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		CaptureActivity scanner = start(CaptureActivity.class, request.intent);
		scanner.input.setText(code);
		scanner.ok.performClick();
		shadowOf(a).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		// The result is "uuid/password", for example "VSS0002/admin2".
		return text(a, R.id.home_addp2pdevice_p2p_devuuid) + "/" + text(a, R.id.home_addp2pdevice_p2p_passwd);
	}

	private String cloudDevices() throws Exception {
		return CloudServer.call(new JSONObject().put("method", "device.list").put("token", AppState.token)).toString();
	}

	@Test
	public void mainEntriesOpenTheirScreens() throws Exception {
		MainActivity main = start(MainActivity.class);
		int[] ids = {R.id.main_device, R.id.main_preview, R.id.main_replay, R.id.main_control, R.id.main_media};
		Class<?>[] screens = {DeviceManageActivityTwo.class, RealPlayerActivity.class, BackPlayerActivity.class,
				RemotePlayerActivity.class, LocalAlbumActivity.class};
		for (int i = 0; i < ids.length; i++) {
			click(main, ids[i]);
			Intent intent = started(main);
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// Each screen is also started from main's intent, to check that it can be created from
			// what main sends.
			start(screens[i].asSubclass(Activity.class), intent);
		}
	}

	@Test
	public void deviceListAddsCheckedDeviceToCloudAndShowsItOnReturn() throws Exception {
		loggedInAsAlice();
		saveDevice("VSS0004", "Yard");
		DeviceManageActivityTwo list = start(DeviceManageActivityTwo.class);
		ListView lv = (ListView) list.findViewById(R.id.device_manage_lv);
		assertEquals(1, lv.getCount());
		((DeviceUINavigationBar) list.findViewById(R.id.navigation_device_manage)).getBtn_right().performClick();
		IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
		AddP2PDeviceActivity add = start(AddP2PDeviceActivity.class, request.intent);
		// With one device already saved, the add screen proposes "Device 02" as the name.
		assertEquals("Device 02", text(add, R.id.home_addp2pdevice_p2p_devname));
		add(add, "VSS0002", "admin2");
		waitUntil(add::isFinishing);
		// The add screen finishes with result code 2 after success; the list is later handed the
		// same code.
		assertEquals(2, shadowOf(add).getResultCode());
		assertTrue(cloudDevices().contains("VSS0002"));
		// Waits until the sync store records push type 0 for the new device before the list is
		// told of the result.
		waitUntil(() -> DeviceSyncStore.getInstance(app).getPushType("VSS0002") == 0);
		shadowOf(list).receiveResult(request.intent, 2, null);
		// On that result the list reloads and shows both devices.
		assertEquals(2, lv.getCount());
	}

	@Test
	public void addRejectsBadInputAndDuplicates() throws Exception {
		saveDevice("VSS0004", "Yard");
		AddP2PDeviceActivity a = start(AddP2PDeviceActivity.class);
		// Expected toasts: empty fields give alertMsg2, a uuid with a space gives alertMsg50, a
		// name already in use gives addDev_alertMsg1, and a uuid already saved gives
		// addDev_alertMsg2.
		add(a, "", "");
		toast(R.string.alertMsg2);
		add(a, "VSS 0002", "admin2");
		toast(R.string.alertMsg50);
		type(a, R.id.home_addp2pdevice_p2p_devname, "Yard");
		add(a, "VSS0002", "admin2");
		toast(R.string.addDev_alertMsg1);
		type(a, R.id.home_addp2pdevice_p2p_devname, "New");
		add(a, "VSS0004", "admin4");
		toast(R.string.addDev_alertMsg2);
	}

	@Test
	public void directCheckReportsWrongPasswordAndUnknownDevice() throws Exception {
		AddP2PDeviceActivity a = start(AddP2PDeviceActivity.class);
		// A known uuid with the wrong password gives alertMsg14; an unknown uuid gives alertMsg5.
		add(a, "VSS0002", "wrong");
		toast(R.string.alertMsg14);
		Thread.sleep(100); // the worker clears isRunning just after the reply
		add(a, "VSS0099", "x");
		toast(R.string.alertMsg5);
	}

	@Test
	public void laviewBindsThroughCloud() throws Exception {
		loggedInAsAlice();
		// The edition is changed after the harness reset it, so this test runs the edition's
		// cloud-binding path.
		AppConfig.edition = ProductEdition.VSS_Laveiew_Mobile;
		AddP2PDeviceActivity a = start(AddP2PDeviceActivity.class);
		add(a, "VSS0003", "admin3");
		// VSS0003 belongs to another account on the server, so binding it is refused.
		toast(R.string.addDev_existOtherUser);
		add(a, "VSS0002", "admin2");
		waitUntil(a::isFinishing);
		assertEquals(2, shadowOf(a).getResultCode());
		assertEquals("VSS0002", DeviceDataManager.current().getDevices().get(0).getUuid());
		assertTrue(cloudDevices().contains("VSS0002"));
	}

	@Test
	public void laviewChecksDeviceDirectlyWhenCloudIsSilent() throws Exception {
		loggedInAsAlice();
		AppConfig.edition = ProductEdition.VSS_Laview_Patrol;
		// The server is stopped before the screen starts, so the cloud never answers; the device
		// is still saved after the direct check.
		CloudServer.stop();
		AddP2PDeviceActivity a = start(AddP2PDeviceActivity.class);
		add(a, "VSS0004", "admin4");
		waitUntil(a::isFinishing);
		assertEquals("VSS0004", DeviceDataManager.current().getDevices().get(0).getUuid());
	}

	@Test
	public void qrButtonFillsDeviceAsEditionParsesIt() throws Exception {
		AddP2PDeviceActivity a = start(AddP2PDeviceActivity.class);
		// The default edition reads the "P2P;;ID:..;;PW:.." form and rejects a bare uuid with
		// codeError. Under VSS_Laveiew_Mobile, "SN:..;VN:.." gives the SN value and the VN value
		// upper-cased, and the three-line form gives the second line as uuid.
		assertEquals("VSS0002/admin2", scan(a, "P2P;;ID:VSS0002;;PW:admin2"));
		scan(a, "VSS0004");
		toast(R.string.codeError);
		AppConfig.edition = ProductEdition.VSS_Laveiew_Mobile;
		assertEquals("VSS0004/ABCD", scan(a, "SN:VSS0004;VN:abcd"));
		assertEquals("VSS0003/ABCDEF", scan(a, "WWW.Vendor.example\nVSS0003\nx"));
	}

	@Test
	public void mainScanAfterCameraPermissionOpensAddFilledIn() throws Exception {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.main_scan);
		// Clicking scan requests camera permission with request code 0. The test grants it and
		// delivers the result by hand, and 0 in the results array is PERMISSION_GRANTED.
		assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions("android.permission.CAMERA");
		main.onRequestPermissionsResult(0, new String[]{"android.permission.CAMERA"}, new int[]{0});
		CaptureActivity scanner = start(CaptureActivity.class, started(main));
		scanner.input.setText("P2P;;ID:VSS0004;;PW:admin4");
		scanner.ok.performClick();
		// After a scan started from main, the scanner forwards to AddP2PDeviceActivity with uuid
		// and password already filled in.
		AddP2PDeviceActivity a = start(AddP2PDeviceActivity.class, started(scanner));
		assertEquals("VSS0004admin4", text(a, R.id.home_addp2pdevice_p2p_devuuid) + text(a, R.id.home_addp2pdevice_p2p_passwd));
	}

	@Test
	public void loginOffersToUploadLocalDevicesMissingFromCloud() throws Exception {
		loggedInAsAlice();
		// The token is cleared so MainActivity logs in again itself. It then offers to upload
		// VSS0004, which is saved on the phone but not in the cloud.
		AppState.token = "";
		saveDevice("VSS0004", "Yard");
		start(MainActivity.class);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.alertdialog_cloud_syncp2pdevice), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast(R.string.upload_p2pdeviceInfosuccess);
		assertTrue(cloudDevices().contains("VSS0004"));
		waitUntil(() -> DeviceSyncStore.getInstance(app).getPushType("VSS0004") == 0);
	}
}
