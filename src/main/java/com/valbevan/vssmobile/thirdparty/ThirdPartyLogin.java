/*
 * Looks up a ShareSDK platform by name, attaches a listener and calls showUser, which authorises
 * the user and fetches their profile. The listener turns each outcome into a message on the given
 * handler. The context and n arguments are not used.
 */
package com.valbevan.vssmobile.thirdparty;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;

/** Authorisation through ShareSDK: handler gets 0 with {thirdPartyToken, openId, nickName, icon}, -1 on error, -2 when cancelled. */
public class ThirdPartyLogin {
	public static void login(Context context, String platformName, int n, final Handler handler) {
		Platform platform = ShareSDK.getPlatform(platformName);
		platform.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform p, int action, HashMap<String, Object> res) {
				// The user's details are read from the platform's stored record, not from the res
				// map.
				PlatformDb db = p.getDb();
				Bundle data = new Bundle();
				data.putString("thirdPartyToken", db.getToken());
				data.putString("openId", db.getUserId());
				data.putString("nickName", db.getUserName());
				data.putString("icon", db.getUserIcon());
				// obtainMessage binds the message to this handler, so it is delivered on the
				// handler's thread whatever thread ShareSDK calls back on.
				Message msg = handler.obtainMessage(0);
				msg.setData(data);
				handler.sendMessage(msg);
			}

			@Override
			public void onError(Platform p, int action, Throwable t) {
				handler.sendEmptyMessage(-1);
			}

			@Override
			public void onCancel(Platform p, int action) {
				handler.sendEmptyMessage(-2);
			}
		});
		platform.showUser(null);
	}
}
