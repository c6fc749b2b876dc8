// Stand-in for the maker's native P2P/cloud SDK: the P2P layer. The server state is simulated and
// devices are checked against the "devices" table of /cloud-seed.json (read once).
package com.valbevan.mobilelogic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Logic {

    private static Logic instance;

    private final LOGIC_SERVER_STATE serverState = new LOGIC_SERVER_STATE();
    private LogicListener listener;
    private JSONArray deviceTable;

    private Logic() {
        serverState.online = false;
        serverState.error = 1;
    }

    public static synchronized Logic instance() {
        if (instance == null) {
            instance = new Logic();
        }
        return instance;
    }

    public int init(LOGIC_INIT_PARAM p) {
        LOGIC_SERVER_STATE state;
        LogicListener l;
        synchronized (this) {
            serverState.online = true;
            serverState.error = 0;
            serverState.server = "p2p";
            state = getServerState();
            l = listener;
        }
        if (l != null) {
            l.onServerStateChange(state);
        }
        return 0;
    }

    public void init() {
        init(null);
    }

    public synchronized LOGIC_SERVER_STATE getServerState() {
        LOGIC_SERVER_STATE copy = new LOGIC_SERVER_STATE();
        copy.online = serverState.online;
        copy.error = serverState.error;
        copy.server = serverState.server;
        return copy;
    }

    public void refresh(boolean force) {
    }

    public synchronized void setListener(LogicListener l) {
        listener = l;
    }

    public void setServerOnline(boolean online) {
        LOGIC_SERVER_STATE state;
        LogicListener l;
        synchronized (this) {
            serverState.online = online;
            serverState.error = online ? 0 : -1;
            state = getServerState();
            l = listener;
        }
        if (l != null) {
            l.onServerStateChange(state);
        }
    }

    public LOGIC_DEVICE_STATE checkDevice(LOGIC_DEVICE_LOGIN_PARAM p, int timeoutMs) {
        LOGIC_DEVICE_STATE state = new LOGIC_DEVICE_STATE();
        state.error = -2;
        int index = -1;
        LogicListener l;
        synchronized (this) {
            JSONArray table = deviceTable();
            for (int i = 0; i < table.length(); i++) {
                JSONObject row = table.optJSONObject(i);
                if (row != null && row.optString("uuid").equals(p.ip)) {
                    index = i;
                    boolean ok = row.optString("password").equals(p.pwd);
                    state.online = ok;
                    state.error = ok ? 0 : -3;
                    state.channels = ok ? row.optInt("channels") : 0;
                    break;
                }
            }
            l = listener;
        }
        if (l != null) {
            l.onDeviceStateChange(index, state);
        }
        return state;
    }

    private JSONArray deviceTable() {
        if (deviceTable == null) {
            try (InputStream in = Logic.class.getResourceAsStream("/cloud-seed.json")) {
                if (in == null) {
                    throw new IllegalStateException("/cloud-seed.json is not on the classpath");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                deviceTable = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8))
                        .getJSONArray("devices");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("cannot read the device table", e);
            }
        }
        return deviceTable;
    }
}
