/*
 * Holds the one Application object, which is created before any screen. onCreate publishes it as
 * the static instance, attaches AppContext, then starts the media path helper and ShareSDK.
 * BaseActivity adds each screen in its onCreate and removes it in its onDestroy, so activities
 * lists the open screens that exit finishes.
 */
package com.valbevan.vssmobile;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.framework.ShareSDK;

import com.valbevan.vssmobile.common.AppContext;
import com.valbevan.vssmobile.media.MediaPathHelper;

public class VSSApplication extends Application {
	private static VSSApplication instance;
	private final List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		AppContext.getInstance().attach(this);
		new MediaPathHelper(this);
		ShareSDK.initSDK(this);
	}

	public static VSSApplication getInstance() {
		return instance;
	}

	void addActivity(Activity activity) {
		activities.add(activity);
	}

	void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/** Finishes every open screen. */
	public void exit() {
		// Loops over a copy, so removeActivity, reached through onDestroy, cannot change the list
		// while the loop runs.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
	}
}
