// Stand-in for the ShareSDK sign-in service: what an authorisation leaves behind for one platform.
package cn.sharesdk.framework;

public class PlatformDb {

    /**
     * Held in memory only; ShareSDK's own PlatformDb persists these across restarts.
     */
    private String token = "";
    private String userId = "";
    private String userName = "";
    private String userIcon = "";

    public synchronized String getToken() {
        return token;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized String getUserName() {
        return userName;
    }

    public synchronized String getUserIcon() {
        return userIcon;
    }

    synchronized void fill(String token, String userId, String userName, String userIcon) {
        this.token = token;
        this.userId = userId;
        this.userName = userName;
        this.userIcon = userIcon;
    }
}
