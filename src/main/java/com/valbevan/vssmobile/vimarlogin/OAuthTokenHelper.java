package com.valbevan.vssmobile.vimarlogin;

import android.content.Context;

import com.valbevan.vssmobile.http.NetworkApi;

import org.json.JSONObject;

/** The OAuth tokens of the Vimar account. */
public class OAuthTokenHelper {
	private static final String PREFS = "oauth";

	static void saveRefreshToken(Context context, String refreshToken) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("refresh_token", refreshToken).commit();
	}

	/** A new access token from the stored refresh token, or null. */
	public static String refreshAccessToken(Context context) {
		String refreshToken = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("refresh_token", "");
		JSONObject reply = NetworkApi.call("oauth.refresh", "refresh_token", refreshToken);
		return NetworkApi.state(reply) == 0 ? reply.optString("access_token") : null;
	}

	/** The account's e-mail, or null. */
	public static String fetchUserEmail(String accessToken) {
		JSONObject reply = NetworkApi.call("oauth.userinfo", "access_token", accessToken);
		return NetworkApi.state(reply) == 0 ? reply.optString("email") : null;
	}
}
