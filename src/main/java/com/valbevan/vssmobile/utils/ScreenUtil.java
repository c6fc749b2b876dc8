/*
 * Reports the device's total memory in bytes by filling an ActivityManager.MemoryInfo from the
 * activity system service.
 */
package com.valbevan.vssmobile.utils;

import android.app.ActivityManager;
import android.content.Context;

public class ScreenUtil {
	/** Total RAM in bytes. */
	public static long getMemorySize(Context context) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
		return info.totalMem;
	}
}
