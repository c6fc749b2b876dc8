// Stand-in for the maker's cloud (accounts, sign-in, OAuth, push settings, device registry, events):
// a small HTTP server on 127.0.0.1, state in memory, seeded from /cloud-seed.json at each start.
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudServer {

    private static class Account {
        String password, displayName = "", headImage = "", pushToken = "", deviceToken = "";
        String appDeviceToken = null; // null: the push token last registered
        Set<String> devices = new LinkedHashSet<>(), pushUuids = new LinkedHashSet<>();
        boolean enabled = true, sleep = false;
        String beginTime = "22:00:00", endTime = "07:00:59";

        Account(String password) {
            this.password = password;
        }
    }

    private static HttpServer server;
    private static ExecutorService executor;

    private static int version; // 0 until the seed is loaded
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, JSONObject> devices = new HashMap<>(); // uuid -> {name, password, channels, owner}
    private static final Map<String, Integer> unread = new HashMap<>();
    private static final Map<String, String> oauthUsers = new HashMap<>(), accessTokens = new HashMap<>(),
            refreshTokens = new HashMap<>(), sessions = new HashMap<>();
    private static final Map<String, JSONArray> stats = new HashMap<>();

    public static synchronized String start() {
        if (server == null) {
            try {
                loadSeed();
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("cloud stand-in cannot start", e);
            }
            server.createContext("/", CloudServer::serve);
            // handlers run off the dispatcher thread, so stop() never waits on a handler waiting on call()
            executor = Executors.newCachedThreadPool();
            server.setExecutor(executor);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            reply = call(new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            reply = state(-1);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public static synchronized JSONObject call(JSONObject request) {
        try {
            if (version == 0) {
                loadSeed();
            }
            return handle(request.optString("method"), request);
        } catch (JSONException e) {
            return state(-1);
        }
    }

    private static JSONObject handle(String method, JSONObject q) throws JSONException {
        String myName = sessions.get(q.optString("token"));
        Account me = myName == null ? null : accounts.get(myName);
        String name = q.optString("name");
        String password = q.optString("password");
        String uuid = q.optString("uuid");
        int s;
        switch (method) {
            case "user.login":
                return login(q);
            case "user.register":
                s = name.isEmpty() || password.isEmpty() ? -1 : accounts.containsKey(name) ? -2 : 0;
                if (s == 0) {
                    accounts.put(name, new Account(password));
                }
                return state(s);
            case "user.recover":
                return state(accounts.containsKey(name) ? 0 : -3);
            case "user.changePassword":
                s = me == null ? -3 : !me.password.equals(q.optString("oldPassword")) ? -4
                        : me.password.equals(password) ? -5 : 0;
                if (s == 0) {
                    me.password = password;
                }
                return state(s);
            case "version":
                return state(0).put("version", version);
            case "event.unreadCount":
                JSONArray ids = q.optJSONArray("uuids");
                int sum = 0;
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    Integer n = unread.get(ids.optString(i));
                    sum += n == null ? 0 : n;
                }
                return state(0).put("count", Math.min(q.optInt("max", Integer.MAX_VALUE), sum));
            case "stats.upload":
                stats.computeIfAbsent(q.optString("type"), k -> new JSONArray()).put(new JSONObject()
                        .put("fileName", q.optString("fileName"))
                        .put("content", q.optString("content")));
                return state(0);
            case "oauth.token":
                String email = q.optString("email");
                if (!password.equals(oauthUsers.get(email))) {
                    return state(-3);
                }
                String refresh = UUID.randomUUID().toString();
                refreshTokens.put(refresh, email);
                return state(0).put("access_token", newAccessToken(email)).put("refresh_token", refresh);
            case "oauth.refresh":
                email = refreshTokens.get(q.optString("refresh_token"));
                return email == null ? state(-3) : state(0).put("access_token", newAccessToken(email));
            case "oauth.userinfo":
                email = accessTokens.get(q.optString("access_token"));
                return email == null ? state(-3) : state(0).put("email", email);
            default:
                break;
        }
        // the methods below need a session; an unknown method also ends here with -1
        if (me == null) {
            return state(-1);
        }
        switch (method) {
            case "user.headImage":
                String action = q.optString("action");
                if ("check".equals(action)) {
                    return state(me.headImage.isEmpty() ? -3 : 0);
                } else if ("get".equals(action)) {
                    return me.headImage.isEmpty() ? state(-3) : state(0).put("image", me.headImage);
                } else if ("upload".equals(action)) {
                    me.headImage = q.optString("image");
                    return state(0);
                }
                return state(-1);
            case "push.register":
                me.pushToken = q.optString("pushToken");
                return state(0);
            case "alarmpush.get":
                return state(0).put("enabled", me.enabled).put("sleep", me.sleep).put("beginTime", me.beginTime)
                        .put("endTime", me.endTime).put("deviceToken", me.deviceToken)
                        .put("appDeviceToken", me.appDeviceToken != null ? me.appDeviceToken : me.pushToken);
            case "alarmpush.set":
                me.enabled = q.optBoolean("enabled", me.enabled);
                me.sleep = q.optBoolean("sleep", me.sleep);
                me.beginTime = carried(q, "beginTime", me.beginTime);
                me.endTime = carried(q, "endTime", me.endTime);
                me.appDeviceToken = carried(q, "appDeviceToken", me.appDeviceToken);
                me.deviceToken = carried(q, "deviceToken", me.deviceToken);
                return state(0);
            case "mobiledevice.registerEx":
            case "mobiledevice.unregisterEx":
                JSONArray list = q.optJSONArray("uuids");
                for (int i = 0; list != null && i < list.length(); i++) {
                    if ("mobiledevice.registerEx".equals(method)) {
                        me.pushUuids.add(list.optString(i));
                    } else {
                        me.pushUuids.remove(list.optString(i));
                    }
                }
                return state(0);
            case "device.list":
                list = new JSONArray();
                for (String id : me.devices) {
                    String[] fields = {"name", "password", "channels"};
                    list.put(new JSONObject(devices.get(id), fields).put("uuid", id));
                }
                return state(0).put("devices", list);
            case "device.add":
            case "device.bind":
                boolean bind = "device.bind".equals(method);
                JSONObject d = devices.get(uuid);
                String owner = d == null ? "" : d.optString("owner");
                s = uuid.isEmpty() || (bind && d == null) ? -1
                        : bind && !password.equals(d.optString("password")) ? -3
                        : !owner.isEmpty() && !owner.equals(myName) ? -2 : 0;
                if (s == 0) {
                    if (d == null) {
                        d = new JSONObject().put("name", name).put("password", password).put("channels", 1);
                        devices.put(uuid, d);
                    }
                    d.put("owner", myName);
                    me.devices.add(uuid);
                }
                return state(s);
            default:
                return state(-1);
        }
    }

    private static JSONObject login(JSONObject q) throws JSONException {
        String key = q.optString("name");
        if (q.has("type")) {
            int type = q.optInt("type");
            String openId = q.optString("openId");
            String token = q.optString("token");
            boolean ok = type == 7 ? openId.equals(accessTokens.get(token))
                    : (type == 1 || type == 3 || type == 5) && !token.isEmpty();
            if (!ok || openId.isEmpty()) {
                return state(-3);
            }
            key = type + ":" + openId;
            if (!accounts.containsKey(key)) {
                accounts.put(key, new Account(""));
            }
            accounts.get(key).displayName = q.optString("nickName");
        } else if (!accounts.containsKey(key) || !accounts.get(key).password.equals(q.optString("password"))) {
            return state(-3);
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, key);
        return state(0).put("token", session);
    }

    private static String newAccessToken(String email) {
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, email);
        return access;
    }

    /** The request's value for key; an upload that carries it empty leaves the old one. */
    private static String carried(JSONObject q, String key, String old) {
        String value = q.optString(key);
        return value.isEmpty() ? old : value;
    }

    private static JSONObject state(int state) {
        return new JSONObject(Collections.singletonMap("state", state));
    }

    private static void loadSeed() throws JSONException {
        JSONObject seed;
        try (InputStream in = CloudServer.class.getResourceAsStream("/cloud-seed.json")) {
            if (in == null) {
                throw new IllegalStateException("/cloud-seed.json is not on the classpath");
            }
            seed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        version = seed.getInt("version");
        for (Map<?, ?> m : Arrays.asList(accounts, devices, unread, oauthUsers, accessTokens, refreshTokens,
                sessions, stats)) {
            m.clear();
        }
        JSONArray rows = seed.getJSONArray("accounts");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.getJSONObject(i);
            Account a = new Account(o.getString("password"));
            a.headImage = o.optString("headImage");
            JSONArray ids = o.getJSONArray("devices");
            for (int j = 0; j < ids.length(); j++) {
                a.devices.add(ids.getString(j));
            }
            accounts.put(o.getString("name"), a);
        }
        rows = seed.getJSONArray("devices");
        for (int i = 0; i < rows.length(); i++) {
            devices.put(rows.getJSONObject(i).getString("uuid"), rows.getJSONObject(i));
        }
        rows = seed.getJSONArray("events");
        for (int i = 0; i < rows.length(); i++) {
            unread.put(rows.getJSONObject(i).getString("uuid"), rows.getJSONObject(i).getInt("unread"));
        }
        rows = seed.getJSONArray("oauth");
        for (int i = 0; i < rows.length(); i++) {
            oauthUsers.put(rows.getJSONObject(i).getString("email"), rows.getJSONObject(i).getString("password"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
