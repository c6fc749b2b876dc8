/*
 * Registers one shared instance as the only listener it sets on Logic and VssManager, then passes
 * each callback on to every listener added. Each pass runs through the main looper, so listeners
 * may touch views. Both lists are copy-on-write, so adding or removing a listener during a pass
 * does not disturb the loop already running.
 */
package com.valbevan.vssmobile.manager;

import android.os.Handler;
import android.os.Looper;

import com.valbevan.mobilelogic.LOGIC_DEVICE_STATE;
import com.valbevan.mobilelogic.LOGIC_SERVER_STATE;
import com.valbevan.mobilelogic.Logic;
import com.valbevan.mobilelogic.LogicListener;
import com.valbevan.mobilelogic.VssManager;
import com.valbevan.mobilelogic.VssManagerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Relays Logic's and VssManager's callbacks to the listeners added, on the main thread. */
public class LogicManager implements LogicListener, VssManagerListener {
	private static LogicManager instance;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<LogicListener> logicListeners = new CopyOnWriteArrayList<LogicListener>();
	private final List<VssManagerListener> vssListeners = new CopyOnWriteArrayList<VssManagerListener>();

	/**
	 * Synchronized so that only one instance is created; the two setListener calls run just on
	 * that first call, and later calls return the same object.
	 */
	public static synchronized LogicManager getInstance() {
		if (instance == null) {
			instance = new LogicManager();
			Logic.instance().setListener(instance);
			VssManager.instance().setListener(instance);
		}
		return instance;
	}

	public void addLogicListener(LogicListener l) {
		logicListeners.add(l);
	}

	public void addVssManagerListener(VssManagerListener l) {
		vssListeners.add(l);
	}

	/**
	 * Removes the object from both lists, so an object added as both kinds of listener is dropped
	 * from each in one call; an object that was never added is ignored.
	 */
	public void removeListener(Object l) {
		logicListeners.remove(l);
		vssListeners.remove(l);
	}

	@Override
	public void onServerStateChange(final LOGIC_SERVER_STATE info) {
		// The info is captured as final because it is delivered later, after this callback has
		// already returned.
		main.post(new Runnable() {
			public void run() {
				for (LogicListener l : logicListeners) {
					l.onServerStateChange(info);
				}
			}
		});
	}

	@Override
	public void onDeviceStateChange(final int did, final LOGIC_DEVICE_STATE info) {
		main.post(new Runnable() {
			public void run() {
				for (LogicListener l : logicListeners) {
					l.onDeviceStateChange(did, info);
				}
			}
		});
	}

	@Override
	public void onVssLogin(final int err) {
		main.post(new Runnable() {
			public void run() {
				for (VssManagerListener l : vssListeners) {
					l.onVssLogin(err);
				}
			}
		});
	}
}
