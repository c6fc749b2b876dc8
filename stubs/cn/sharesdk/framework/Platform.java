// Stand-in for the ShareSDK sign-in service: one sign-in platform (QQ, Wechat, Facebook). Authorisation
// completes on its own thread; Platform.outcome (set only by tests) picks 0 success, -1 error, -2 cancel.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class Platform {

    private static final int ACTION_USER_INFOR = 8;

    public static int outcome = 0;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private volatile PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isClientValid() {
        if ("Facebook".equals(name)) {
            return true;
        }
        Context ctx = ShareSDK.getContext();
        String pkg = "Wechat".equals(name) ? "com.tencent.mm" : "QQ".equals(name) ? "com.tencent.mobileqq" : null;
        if (ctx == null || pkg == null) {
            return false;
        }
        try {
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void setPlatformActionListener(PlatformActionListener l) {
        listener = l;
    }

    public void SSOSetting(boolean disable) {
    }

    /**
     * removeCookie is ignored here; only the stored fields are cleared. ShareSDK uses this flag to
     * decide whether web cookies are cleared too.
     */
    public void removeAccount(boolean removeCookie) {
        db.fill("", "", "", "");
    }

    /**
     * The account argument is ignored and only authorize runs again, unlike ShareSDK, where
     * showUser fetches that account's profile.
     */
    public void showUser(String account) {
        authorize();
    }

    public void authorize() {
        final int result = outcome;
        new Thread(new Runnable() {
            @Override
            public void run() {
                PlatformActionListener l = listener;
                if (result == 0) {
                    String openId = name.toLowerCase(Locale.ROOT) + "-openid-1";
                    db.fill(UUID.randomUUID().toString(), openId, name + " user", "");
                    HashMap<String, Object> res = new HashMap<String, Object>();
                    res.put("nickname", db.getUserName());
                    if (l != null) {
                        l.onComplete(Platform.this, ACTION_USER_INFOR, res);
                    }
                } else if (l != null && result == -1) {
                    l.onError(Platform.this, ACTION_USER_INFOR, new Exception("authorisation failed"));
                } else if (l != null && result == -2) {
                    l.onCancel(Platform.this, ACTION_USER_INFOR);
                }
            }
        }, "sharesdk-" + name).start();
    }

    public PlatformDb getDb() {
        return db;
    }
}
