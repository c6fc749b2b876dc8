/*
 * Talks to the cloud over HTTP. callAt builds a request from a method name and field pairs, and
 * post sends it and returns the parsed reply or null. state turns a reply into its int state, with
 * -1 for no reply or no state field; most public calls return that state or the reply as text.
 * call always targets regUrl, which setServerUrls can replace, while the callAt-based methods take
 * the server URL from the caller. Every call blocks on the network, so it must run off Android's
 * main thread; bindDevice reports through handlers instead of a return value.
 */
package com.valbevan.vssmobile.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;

import com.valbevan.vssmobile.model.AlarmPushInfo;
import com.valbevan.vssmobile.model.DeviceInfo;
import com.valbevan.vssmobile.model.DeviceRequest;
import com.valbevan.vssmobile.utils.AppState;
import com.valbevan.vssmobile.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The client of the cloud: each call POSTs a JSON object {"method": ..., fields} to the server URL
 * and reads a JSON reply whose int "state" is 0 on success.
 */
public class NetworkApi {
	/**
	 * Defaults until setServerUrls replaces all three; call sends every request to regUrl.
	 */
	private static String webUrl = "http://us.web.example";
	private static String regUrl = "http://us.cms.example:9601";
	private static String cmsHost = "cms.host.example";

	public static void setServerUrls(String web, String reg, String cms) {
		webUrl = web;
		regUrl = reg;
		cmsHost = cms;
	}

	public static String getRegUrl() {
		return regUrl;
	}

	/** The reply, or null when the server can't be reached or answers no JSON. */
	public static JSONObject post(String url, JSONObject request) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The connection may take up to 5 s to open and each read up to 10 s; a timeout
			// throws, and post returns null.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// Writing the request body before reading makes it the POST payload; closing the
			// stream ends the body.
			OutputStream out = conn.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();
			// Reads the whole body before parsing; an HTTP error status makes getInputStream
			// throw, and a body that is not JSON throws JSONException, both of which give null
			// below.
			return new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				// Runs on success and on failure, so the connection is always released.
				conn.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies 4096-byte chunks until read reports no more data.
		for (int n; (n = in.read(buf)) > 0; ) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	/** Calls method at url with the given name/value pairs. */
	public static JSONObject callAt(String url, String method, Object... fields) {
		try {
			JSONObject request = new JSONObject().put("method", method);
			// Fields are read as name, value pairs, so ("token", t, "uuid", u) adds "token": t and
			// "uuid": u next to "method"; an odd last element is dropped.
			for (int i = 0; i + 1 < fields.length; i += 2) {
				request.put((String) fields[i], fields[i + 1]);
			}
			return post(url, request);
		} catch (JSONException e) {
			return null;
		}
	}

	public static JSONObject call(String method, Object... fields) {
		return callAt(regUrl, method, fields);
	}

	/** The reply's state, -1 when there is no reply. */
	public static int state(JSONObject reply) {
		// optInt treats a missing or non-numeric state as -1, the same as no reply.
		return reply == null ? -1 : reply.optInt("state", -1);
	}

	public static int getServerVersion(Context context) {
		JSONObject reply = call("version");
		// The version is read only when the state is 0; otherwise the result is -1.
		return state(reply) == 0 ? reply.optInt("version", -1) : -1;
	}

	public static String changePassword(String token, String oldPassword, String password) {
		JSONObject reply = call("user.changePassword", "token", token, "oldPassword", oldPassword, "password", password);
		// Returns the whole reply as text, or "" when there is none, for the caller to parse.
		return reply == null ? "" : reply.toString();
	}

	public static int register(String name, String password) {
		// Returns the cloud's state: 0 for a new account, -1 for no reply; CloudregisterActivity
		// reads -2 as a name that is already taken.
		return state(call("user.register", "name", name, "password", password));
	}

	public static int recover(String name) {
		return state(call("user.recover", "name", name));
	}

	/** The push configuration for this phone's push token, "" when it can't be had. */
	public static String getAlarmPushConfig(String pushToken, String token) {
		JSONObject reply = call("alarmpush.get", "token", token, "pushToken", pushToken);
		return reply == null ? "" : reply.toString();
	}

	/** The push configuration from the given server, "" when it can't be had. */
	public static String downloadPushConfig(String url, String token) {
		JSONObject reply = callAt(url, "alarmpush.get", "token", token);
		return reply == null ? "" : reply.toString();
	}

	public static int updateAlarmPush(String pushToken, String token, AlarmPushInfo info) {
		return setPushConfig(regUrl, token, pushToken, info);
	}

	public static int uploadPushConfig(String url, String token, AlarmPushInfo info) {
		// Sends an empty pushToken to the caller's server, while updateAlarmPush sends this
		// phone's push token to regUrl.
		return setPushConfig(url, token, "", info);
	}

	private static int setPushConfig(String url, String token, String pushToken, AlarmPushInfo info) {
		// Both push setters send this same request shape, differing only in server and pushToken.
		return state(callAt(url, "alarmpush.set", "token", token, "pushToken", pushToken, "enabled", info.isPushEnabled(),
				"sleep", info.isSleepEnabled(), "beginTime", info.getBeginTime(), "endTime", info.getEndTime(),
				"appDeviceToken", info.getAppDeviceToken(), "deviceToken", info.getDeviceToken()));
	}

	/** method is mobiledevice.registerEx or mobiledevice.unregisterEx. */
	public static int sendPushRegistration(DeviceRequest request, List<String> uuids, String method) {
		// An empty server URL in the request falls back to regUrl.
		String url = request.getServerUrl().equals("") ? regUrl : request.getServerUrl();
		return state(callAt(url, method, "token", request.getToken(), "account", request.getAccount(),
				"clientType", request.getClientType(), "uuids", new JSONArray(uuids)));
	}

	public static int registerPushToken(String token, String pushToken, int clientType) {
		return state(call("push.register", "token", token, "pushToken", pushToken, "clientType", clientType));
	}

	/** The account's cloud devices, null when they can't be had. */
	public static List<DeviceInfo> listDevices(String token) {
		JSONObject reply = call("device.list", "token", token);
		// Any state other than 0, including -1 for no reply, returns null, so callers can tell
		// failure apart from an account with no devices.
		if (state(reply) != 0) {
			return null;
		}
		List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
		JSONArray array = reply.optJSONArray("devices");
		// A reply without a devices array gives an empty list.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			DeviceInfo d = new DeviceInfo();
			d.setDeviceType(1);
			d.setDeviceUuid(o.optString("uuid"));
			d.setName(o.optString("name"));
			d.setPassword(o.optString("password"));
			// optString yields "" for a missing field, so a device without a name or password
			// keeps an empty one.
			d.setChannelCount(o.optString("channels"));
			devices.add(d);
		}
		return devices;
	}

	public static int addDevice(String token, DeviceInfo device) {
		return state(call("device.add", "token", token, "uuid", device.getUuid(), "name", device.getDeviceName(),
				"password", device.getPassword()));
	}

	/** Binds a device to the account: registerHandler gets the cloud's state, checkHandler is told when the cloud does not answer. */
	public static void bindDevice(String uuid, String password, String name, String address, String port,
			Handler registerHandler, Handler checkHandler) {
		// The session token comes from AppState.token rather than from a parameter.
		JSONObject reply = call("device.bind", "token", AppState.token, "uuid", uuid, "password", password);
		// With no reply, checkHandler is passed 0; otherwise registerHandler gets the state, which
		// is -1 when the reply has none.
		if (reply == null) {
			CommonUtils.sendEmptyMessage(checkHandler, 0);
		} else {
			CommonUtils.sendEmptyMessage(registerHandler, state(reply));
		}
	}

	/** action check (0 has one, -3 none), get or upload. */
	public static JSONObject headImage(String token, String action, String image) {
		return call("user.headImage", "token", token, "action", action, "image", image);
	}

	public static int uploadHeadImage(String token, Bitmap bitmap) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// JPEG at quality 90, then Base64 with NO_WRAP, so the string carries no line breaks
		// inside the JSON.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
		return state(headImage(token, "upload", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)));
	}

	public static Bitmap downloadBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			// Reads the whole body and decodes it; a failed connection, a read error or data
			// BitmapFactory cannot decode all return null.
			byte[] data = readAll(conn.getInputStream());
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	public static int uploadCsv(String type, String fileName, String csv) {
		return state(call("stats.upload", "type", type, "fileName", fileName, "content", csv));
	}

	public static int getUnreadEventCount(List<String> uuids, int max) {
		JSONObject reply = call("event.unreadCount", "uuids", new JSONArray(uuids), "max", max);
		// Returns 0 both on failure and when nothing is unread, so callers cannot tell the two
		// apart; max is passed to the server as given.
		return state(reply) == 0 ? reply.optInt("count") : 0;
	}
}
