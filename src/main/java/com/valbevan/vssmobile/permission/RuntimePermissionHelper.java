/*
 * Tracks which of four dangerous permissions the hosting activity still lacks and drives the
 * requests for them. The constructor fills the missing list, and requestAll asks for all of it
 * with code 100. checkRemaining rescans; the first time anything is missing it re-requests just
 * the first missing permission with code 101, and on every later call it shows the settings dialog
 * instead. onSettingsReturned rescans after the settings screen and shows the dialog again while
 * anything is still missing.
 */
package com.valbevan.vssmobile.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.valbevan.vssmobile.R;
import com.valbevan.vssmobile.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the app's dangerous permissions (request 100), once more for one still missing (101),
 * and while some stay missing, leads through a dialog to the app's settings (result 110).
 */
public class RuntimePermissionHelper {
	private static final String[] PERMISSIONS = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO",
			"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION"};
	private final Activity activity;
	private final List<String> missing = new ArrayList<String>();
	private int animStyle;
	private boolean askedAgain = false;

	public RuntimePermissionHelper(Context context) {
		// The context must be an Activity; any other kind of context fails this cast.
		activity = (Activity) context;
		findMissing();
	}

	/**
	 * Rebuilds the list from scratch in PERMISSIONS order, so grants or revocations made since the
	 * last scan are picked up.
	 */
	private void findMissing() {
		missing.clear();
		for (String p : PERMISSIONS) {
			if (!PermissionUtil.hasPermission(activity, p)) {
				missing.add(p);
			}
		}
	}

	public RuntimePermissionHelper setAnimStyle(int style) {
		animStyle = style;
		return this;
	}

	public void requestAll() {
		// When everything is already granted no request is made, so no result for code 100
		// arrives.
		if (!missing.isEmpty()) {
			activity.requestPermissions(missing.toArray(new String[0]), 100);
		}
	}

	public void requestPermission(String permission, int requestCode) {
		activity.requestPermissions(new String[]{permission}, requestCode);
	}

	/**
	 * Only edits the cached list; the next findMissing rebuilds it from the system anyway.
	 */
	public void markGranted(String permission) {
		missing.remove(permission);
	}

	/** Asks once more for a missing permission, then explains. */
	public void checkRemaining() {
		findMissing();
		if (missing.isEmpty()) {
			return;
		}
		// askedAgain is never reset, so one helper re-asks at most once. For example, with camera
		// and audio both missing, the first call requests camera with 101 and the second call
		// shows the dialog.
		if (!askedAgain) {
			askedAgain = true;
			requestPermission(missing.get(0), 101);
		} else {
			showSettingsDialog();
		}
	}

	public void continueRequest() {
		checkRemaining();
	}

	/**
	 * The permissions passed in are not looked at; any denial leads to the same dialog.
	 */
	public void onDenied(String[] permissions) {
		showSettingsDialog();
	}

	public void onSettingsReturned() {
		findMissing();
		if (!missing.isEmpty()) {
			showSettingsDialog();
		}
	}

	private void showSettingsDialog() {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.permission_title)
				.setMessage(R.string.permission_message)
				.setPositiveButton(R.string.permission_settings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.fromParts("package", activity.getPackageName(), null));
						activity.startActivityForResult(intent, 110);
					}
				})
				.setNegativeButton(R.string.alertCancel, null)
				.create();
		// animStyle stays 0 unless setAnimStyle was called first.
		if (dialog.getWindow() != null) {
			dialog.getWindow().setWindowAnimations(animStyle);
		}
		dialog.show();
	}
}
