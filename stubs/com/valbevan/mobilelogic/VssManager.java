// Stand-in for the maker's native P2P/cloud SDK: the cloud session. It logs in to the cloud
// stand-in with the JSON-over-HTTP protocol and keeps the session token.
package com.valbevan.mobilelogic;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class VssManager {

    private static VssManager instance;

    private VssManagerListener listener;
    private String token = "";

    private VssManager() {
    }

    public static synchronized VssManager instance() {
        if (instance == null) {
            instance = new VssManager();
        }
        return instance;
    }

    public synchronized void setListener(VssManagerListener l) {
        listener = l;
    }

    public int login(String serverUrl, String name, String password, String pushToken) {
        return send(serverUrl, "method", "user.login", "name", name, "password", password, "pushToken", pushToken);
    }

    public int loginByThirdParty(String serverUrl, VSS_LOGIN_BY_THIRD_PARTY_PARAM p) {
        return send(serverUrl, "method", "user.login", "type", p.type, "openId", p.openId,
                "token", p.thirdPartyToken, "nickName", p.nickName, "icon", p.icon);
    }

    public synchronized String getToken() {
        return token;
    }

    public synchronized void logout() {
        token = "";
    }

    // Posts a login request made of name/value pairs; stores the token on success and tells the
    // listener after every attempt.
    private int send(String serverUrl, Object... fields) {
        int state;
        try {
            JSONObject request = new JSONObject();
            for (int i = 0; i < fields.length; i += 2) {
                request.put((String) fields[i], fields[i + 1]);
            }
            JSONObject reply = new JSONObject(post(serverUrl, request.toString()));
            state = reply.getInt("state");
            if (state == 0) {
                String t = reply.getString("token");
                synchronized (this) {
                    token = t;
                }
            }
        } catch (IOException | JSONException | RuntimeException e) {
            state = -2;
        }
        VssManagerListener l;
        synchronized (this) {
            l = listener;
        }
        if (l != null) {
            l.onVssLogin(state);
        }
        return state;
    }

    private static String post(String serverUrl, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            c.disconnect();
        }
    }
}
