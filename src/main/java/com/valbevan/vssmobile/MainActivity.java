/*
 * Runs the app's home screen. On creation it sets up the shared singletons, resumes or starts a
 * cloud login according to the stored login type, wires the menu tiles and routes taps to other
 * screens. Network work runs on worker threads: login, alarm-push config, unread counts, stats
 * upload and avatar download. These threads post their results to Handlers on the main thread,
 * which update the badge, avatar, alarm button and device cache. Static fields (settings,
 * appContext, instance, the head views, the upload counters) are shared between the static
 * startCloudLogin path and the live activity. A login result goes from CloudManager.login through
 * proxyHandler into loginResultHandler, which calls init() again.
 */
package com.valbevan.vssmobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.valbevan.mobilelogic.LOGIC_DEVICE_STATE;
import com.valbevan.mobilelogic.LOGIC_SERVER_STATE;
import com.valbevan.mobilelogic.Logic;
import com.valbevan.mobilelogic.LogicListener;
import com.valbevan.mobilelogic.VSS_LOGIN_BY_THIRD_PARTY_PARAM;
import com.valbevan.mobilelogic.VssManager;
import com.valbevan.mobilelogic.VssManagerListener;
import com.valbevan.vssmobile.common.AppContext;
import com.valbevan.vssmobile.common.DialogFactory;
import com.valbevan.vssmobile.common.ProductEdition;
import com.valbevan.vssmobile.data.AccountStore;
import com.valbevan.vssmobile.data.AlarmConfigStore;
import com.valbevan.vssmobile.data.AppInitializer;
import com.valbevan.vssmobile.data.DeviceDataManager;
import com.valbevan.vssmobile.data.DeviceListCache;
import com.valbevan.vssmobile.data.DeviceSyncStore;
import com.valbevan.vssmobile.data.RecordStore;
import com.valbevan.vssmobile.data.StatsStore;
import com.valbevan.vssmobile.event.EventActivity;
import com.valbevan.vssmobile.event.EventSyncHelper;
import com.valbevan.vssmobile.home.devices.DeviceManageActivityTwo;
import com.valbevan.vssmobile.http.NetworkApi;
import com.valbevan.vssmobile.manager.CloudManager;
import com.valbevan.vssmobile.manager.LogicManager;
import com.valbevan.vssmobile.media.LocalAlbumActivity;
import com.valbevan.vssmobile.media.MediaManager;
import com.valbevan.vssmobile.media.MediaPathHelper;
import com.valbevan.vssmobile.media.MediaSyncHelper;
import com.valbevan.vssmobile.model.AlarmPushInfo;
import com.valbevan.vssmobile.model.AlarmSettings;
import com.valbevan.vssmobile.model.DeviceInfo;
import com.valbevan.vssmobile.permission.RuntimePermissionHelper;
import com.valbevan.vssmobile.playview.BackPlayerActivity;
import com.valbevan.vssmobile.playview.RealPlayerActivity;
import com.valbevan.vssmobile.playview.RemotePlayerActivity;
import com.valbevan.vssmobile.push.EventDetailActivity;
import com.valbevan.vssmobile.push.PushManager;
import com.valbevan.vssmobile.s3.CloudDataCache;
import com.valbevan.vssmobile.s3.DynamoDBManager;
import com.valbevan.vssmobile.setting.SettingActivity;
import com.valbevan.vssmobile.sync.LogoutActivity;
import com.valbevan.vssmobile.thirdparty.ThirdPartyLogin;
import com.valbevan.vssmobile.utils.AppConfig;
import com.valbevan.vssmobile.utils.AppSettings;
import com.valbevan.vssmobile.utils.AppState;
import com.valbevan.vssmobile.utils.BitmapLoader;
import com.valbevan.vssmobile.utils.CommonUtils;
import com.valbevan.vssmobile.utils.CsvFormatter;
import com.valbevan.vssmobile.utils.JsonParser;
import com.valbevan.vssmobile.utils.Logger;
import com.valbevan.vssmobile.utils.PermissionUtil;
import com.valbevan.vssmobile.utils.ScreenUtil;
import com.valbevan.vssmobile.utils.ServerVersionChecker;
import com.valbevan.vssmobile.utils.ShutdownHelper;
import com.valbevan.vssmobile.utils.ToastUtil;
import com.valbevan.vssmobile.view.CircleImageView;
import com.valbevan.vssmobile.vimarlogin.OAuthTokenHelper;
import com.zbar.lib.CaptureActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Gets p2p server and device callbacks as a LogicListener and VSS login callbacks as a
 * VssManagerListener. onCreate registers both through LogicManager, and onDestroy calls
 * removeListener once.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, LogicListener, VssManagerListener {

    /**
     * Push token sent with every login and alarm-push request. onCreate picks it, and onResume
     * picks it again for password logins: push channel 0 gives the default token, any other
     * channel gives the channel token.
     */
    private static String pushToken = "";
    private static Context appContext;
    private static AppSettings settings;
    /**
     * Set in onCreate. startCloudLogin uses it as the parent of the p2p upload prompt and shows no
     * prompt while it is null.
     */
    public static MainActivity instance;
    private AccountStore dataManager;
    /**
     * loginResultHandler acts on the first login result only. It clears this flag, so later
     * results just call init() again.
     */
    public static boolean initialLoginPending = true;
    private static Logic logic;
    private static CircleImageView headImage, headImageNoNet;
    private static TextView unreadCountView;
    private TextView registerText, loginText, userNameText;
    private LinearLayout previewLayout, replayLayout, deviceLayout, controlLayout, mediaLayout;
    private RelativeLayout eventLayout;
    private ImageView alarmButton, settingButton, userGuideImage, scanButton;
    private static DeviceSyncStore localCacheStore;
    public static String unreadCountKey = "MainActivity_UnRead";

    public static String gcmNotificationKey = "GCM_NOTIFICATION";
    private ShutdownHelper shutdownHelper;
    private StatsStore statsStore;
    public static CloudDataCache cloudDataCache;
    // 登录成功后下载的云端设备列表
    private static List<DeviceInfo> deviceList;
    /**
     * Shared with handleNoticeLogin, which shows it while waiting for a token. proxyHandler
     * dismisses it on every login result, whatever the code.
     */
    private static Dialog loadingDialog;

	/**
	 * On any message, starts a thread that builds the list of device UUIDs, asks DynamoDBManager
	 * for the unread event count and stores it in AppState. It then asks unreadBadgeHandler to
	 * redraw. onResume triggers it.
	 */
	private static Handler unreadCountHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			new Thread() {
				@Override
				public void run() {

					// The local variable hides the static deviceList field. This reads the devices
					// that DeviceDataManager holds, not the cloud list kept by startCloudLogin.
					List<DeviceInfo> deviceList = DeviceDataManager.getInstance(appContext).getDevices();

					List<String> deviceUUIDs = new ArrayList<String>();
					for (DeviceInfo deviceInfo : deviceList) {
						// Blank UUIDs and devices with access type 1 are left out of the query.
						if(deviceInfo.getUuid().trim().length() > 0 && deviceInfo.getAccessType() != 1) {
							deviceUUIDs.add(deviceInfo.getUuid().trim());
						}
					}
					// With no UUIDs to query, the stored count and the badge stay as they were.
					if(deviceUUIDs.size() > 0) {
						int cldUnReadCount = DynamoDBManager.getUnReadEventTopCount(deviceUUIDs, 100);
						AppState.unreadEventCount = cldUnReadCount;
						CommonUtils.sendEmptyMessage(unreadBadgeHandler, 0);
					}
				}
			}.start();
		}
	};

    // 监控p2p设备上传结果
	private static int pendingUploadCount, completedUploadCount;
	/**
	 * pendingUploadCount is the number of p2p devices being uploaded, completedUploadCount counts
	 * the results received so far, and uploadSucceeded stays true only while every result reports
	 * 0. devHandler sets the first and the last before any upload starts.
	 */
	private static boolean uploadSucceeded;
	/**
	 * Gets one message per CloudManager.uploadDevice call. Example: with three uploads returning
	 * 0, 1, 0, the second clears uploadSucceeded, so on the third the counts match and the failure
	 * toast is shown.
	 */
	@SuppressLint("HandlerLeak")
	private static Handler p2pUploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			completedUploadCount++;

			if (msg.what != 0) {
				uploadSucceeded = false;
			}

			// Both branches reset all three counters, so the next batch starts from zero.
			if (completedUploadCount == pendingUploadCount && uploadSucceeded) {
				Toast.makeText(appContext, R.string.upload_p2pdeviceInfosuccess, Toast.LENGTH_SHORT).show();
			
				uploadSucceeded = false;
				completedUploadCount = 0;
				pendingUploadCount = 0;
			} else if (completedUploadCount == pendingUploadCount && !uploadSucceeded) {
				Toast.makeText(appContext, R.string.upload_p2pdeviceInfofailed, Toast.LENGTH_SHORT).show();
				
				uploadSucceeded = false;
				completedUploadCount = 0;
				pendingUploadCount = 0;
			}
		}
	};

    private static String tag = "jhk";  //debug

	/**
	 * Replaces the device cache with the list in msg.obj. Then it signals pendingHandler once and
	 * nulls it, so a second message notifies no one. what 0 does all this only for the two listed
	 * editions and when DeviceDataManager.current() exists. what 1 always refreshes the cache when
	 * current() exists but signals only for those editions.
	 */
	@SuppressLint("HandlerLeak")
    private static Handler deviceListHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				if((AppConfig.edition != ProductEdition.VSS_Laveiew_Mobile && AppConfig.edition != ProductEdition.VSS_Laview_Patrol)
						|| DeviceDataManager.current() == null) {
					break;
				}
				// 插入缓存数据库
				DeviceDataManager.current().clearCache();

				// The cache is cleared first, so it ends up holding just the list sent with the
				// message.
				List<DeviceInfo> cachedDevices = (List<DeviceInfo>) msg.obj;
				DeviceDataManager.current().saveDevices(cachedDevices);

				CommonUtils.sendEmptyMessage(pendingHandler, 0);
				pendingHandler = null;
				break;
			// For editions outside the two, the cache is still rewritten, but the break skips the
			// pendingHandler signal.
			case 1:
				if(DeviceDataManager.current() != null) {
					DeviceDataManager.current().clearCache();
					
					List<DeviceInfo> deviceList = (List<DeviceInfo>) msg.obj;
					DeviceDataManager.current().saveDevices(deviceList);
					
					if(AppConfig.edition != ProductEdition.VSS_Laveiew_Mobile && AppConfig.edition != ProductEdition.VSS_Laview_Patrol) {
						break;
					}
					CommonUtils.sendEmptyMessage(pendingHandler, 0);
					pendingHandler = null;
				}
				
				break;
			}
		}
	};
	
	// 下载远程的头像图片
	private static Handler imageHandler = new Handler() {
		// Avatar result from CloudManager.fetchHeadImage. Only what 0 with a non-null Bitmap is
		// applied, and failures inside setHeadBitmap are caught so a bad image can't crash the
		// main thread.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Logger.i("jhk_20180525","云端账号开始登陆 25 登录结束  头像  下载成功");
				
				Bitmap headImgBitmap = (Bitmap) msg.obj;
				if (headImgBitmap != null) {
					try {
						setHeadBitmap(headImgBitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	private static Lock stateLock = new ReentrantLock();

	// 设备列表缓存完成后通知的handler
	private static Handler pendingHandler = null;
	
	/**
	 * Draws the unread badge from AppState.unreadEventCount. When logged in (status 0), a count
	 * above 0 is shown and 0 hides the badge with GONE. When logged out, the badge is INVISIBLE,
	 * so it keeps its space. Before bindViews runs, unreadCountView is null and nothing happens.
	 */
	@SuppressLint("HandlerLeak")
	private static Handler unreadBadgeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (unreadCountView != null) {
				if(settings.getLoginStatus() == 0) {
					if (AppState.unreadEventCount > 0) {
						unreadCountView.setVisibility(View.VISIBLE);
						unreadCountView.setText(String.valueOf(AppState.unreadEventCount));
					} else {
						unreadCountView.setVisibility(View.GONE);
					}
				} else {
					unreadCountView.setVisibility(View.INVISIBLE);
				}
			} 
		}
	};
	/**
	 * Alarm push state as handled in this class: 0 is off, 10 is push on, and 11 is push on with
	 * sleep enabled, the value the alarm config parse gives when both flags are set.
	 */
	int alarmPushValue;
	private final int baseValue = 0;
	/**
	 * Loaded only in refreshAlarmState. The alarm button is enabled only there (when logged in),
	 * so its click in onClick finds this set.
	 */
	AlarmSettings alarmSettings = null;
	private String pushJson = "";
	private boolean showLoginScreen = true;
	private String TAG = "MainActivity";
	private Dialog alarmDialog;
	private AlertDialog alertDialog = null;
	/**
	 * Push channel read once in onCreate. It decides which stored push token becomes pushToken.
	 */
	private int loginMethodCache;
	private RuntimePermissionHelper permissionHelper;

	/**
	 * Order matters here. The window feature and layout come first. The static settings and
	 * appContext are assigned before bindViews and init read them. The login path is chosen from
	 * the stored status and type. Then init draws the current state, and the intent decides
	 * whether to open a push event or the live player.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  

        setContentView(R.layout.activity_main);
        
		AppInitializer.initialize(this);
		// 检查p2p服务器状态
        logic = Logic.instance();
        LogicManager.getInstance().addLogicListener(this);
        LogicManager.getInstance().addVssManagerListener(this);
        {
        	// Reports the server state known at startup through the listener method, since it was
        	// set before this activity registered. The state is skipped only when offline with
        	// error 1.
        	LOGIC_SERVER_STATE info = logic.getServerState();
           	// onServerStateChange only queues a message, and the queue is handled after onCreate
           	// returns, by which time appContext is set for the toast.
           	if (info.online || info.error != 1) {
        	   onServerStateChange(info);
           	}
        }

		cloudDataCache = new CloudDataCache();
		
		// 初始化全局变量
		settings = AppSettings.getInstance(this);
		AppContext.getInstance().attach(this);

		loginMethodCache = settings.getPushChannel();

		instance = this;
		appContext = this;
		// When ScreenUtil.getMemorySize reports more than 1E09, the app-wide size in AppState is
		// raised to 1280 by 720.
		if (ScreenUtil.getMemorySize(this) > 1E09) {
			AppState.width = 1280;
			AppState.height = 720;
		}
		dataManager = AccountStore.getInstance(this);
		DeviceDataManager.getInstance(this);
		localCacheStore = DeviceSyncStore.getInstance(this);
		shutdownHelper = new ShutdownHelper();
		statsStore = StatsStore.getInstance(appContext);

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		AppContext.getInstance().setDisplayMetrics(metric);

		new MediaPathHelper(this);
		new MediaSyncHelper(this);
		new EventSyncHelper(this);
		MediaManager.getInstance(this).configure(3);

    	//【全局变量】pushToken申请
		if(loginMethodCache == 0) {
			pushToken = settings.getDefaultPushToken();
		} else {
			pushToken = settings.getChannelPushToken();
		}

		bindViews();
		// Status 0 means logged in. A stored account without that status is deleted, and a login
		// with empty credentials is started. proxyHandler returns early on an empty user name, so
		// that login saves nothing and sets no status.
		int status = settings.getLoginStatus();
		String[] loginedAccount = dataManager.getAccount(1);

		if (status != 0 || loginedAccount == null) {
			if (loginedAccount != null) {
				dataManager.deleteAccount(1);
				Logger.i("jhk_20170502","删除 账号数据");
			}
            Toast.makeText(this, R.string.sync_login_first, Toast.LENGTH_SHORT).show();
            startCloudLogin(appContext, null, "", "", imageHandler, loginResultHandler, pushToken);
			
			Logger.i("jhk_20170502","本地登陆");
		} else {
			// Login type 6 uses the stored account and password, 1, 5 and 3 go through
			// ThirdPartyLogin, and 7 refreshes an OAuth token. Other types start no login here.
			int loginMethod = AppSettings.getInstance(appContext).getLoginType(); 

			Logger.i("jhk_20180605","云端账号已经登陆 loginMethod = " + loginMethod);
			// 云端账号登陆
			if (loginMethod == 6) {
				Logger.i("jhk_20180605","云端账号已经登陆 账号密码登录");
				// A password login is repeated only when no token is held yet.
				if(AppState.token.trim().length() == 0) { // token为空时触发登陆
					startCloudLogin(appContext, null, loginedAccount[0], loginedAccount[1], imageHandler, loginResultHandler, pushToken);
					Logger.i("jhk_20170502","云端账号登陆");
				}
				Logger.i("jhk_20170502","云端账号已经登陆");
			}
			// 第三方登陆
			else if(loginMethod == 1) {
				Logger.i("jhk_20180605","云端账号已经登陆 QQ");
				ThirdPartyLogin.login(appContext, QQ.NAME, 1, loginHandler);
			} else if(loginMethod == 5) {
				Logger.i("jhk_20180605","云端账号已经登陆 WECHAT");
				Platform wechatLibrary = ShareSDK.getPlatform(Wechat.NAME);

				// If the WeChat client is not valid, only a toast is shown and no login is
				// attempted.
				boolean clientValidate = wechatLibrary.isClientValid();

				if(!clientValidate) {
					ToastUtil.show(appContext, getResources().getString(R.string.thirdparty_wechat));
				} else {
					ThirdPartyLogin.login(appContext, Wechat.NAME, 1, loginHandler);
				}
			} else if(loginMethod == 3) {
				Logger.i("jhk_20180605","云端账号已经登陆 FACEBOOK");
				ThirdPartyLogin.login(appContext, Facebook.NAME, 1, loginHandler);
			} else if (loginMethod == 7) {
                // The token refresh and email lookup are network calls, so they run off the main
                // thread. Only when both return non-null is vimarLoginHandler asked to log in. A
                // null or an exception leaves the user logged out without a message.
                new Thread() {  // 在子线程中刷新token
                    @Override
                    public void run() {
                        super.run();
                        try {
                            String tokenStr = OAuthTokenHelper.refreshAccessToken(appContext);
                            if (tokenStr != null){
                                String userEmail =  OAuthTokenHelper.fetchUserEmail(tokenStr);
                                if (userEmail != null){
                                    Bundle bundle = new Bundle();
                                    bundle.putString("token", tokenStr);
                                    bundle.putString("email", userEmail);
                                    Message message = new Message();
                                    message.obj = bundle;
                                    vimarLoginHandler.sendMessage(message);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
		}

		// Login runs asynchronously, so this draws the stored state first. loginResultHandler
		// calls init() again once a result arrives.
		init();
		
		// 从推送通知启动
		String noticeData = getIntent().getStringExtra("noticeData");
		// A notification launch opens the event only when both push and notices are enabled.
		// Otherwise, unless the intent carries tag 1, the live player opens straight away if any
		// recordings exist.
		Log.i("MainActivity", "onCreate()  noticeData: " + noticeData);
		if (noticeData != null && !noticeData.equals("") && settings.isPushEnabled() && settings.isNoticeEnabled()) {
			handleNoticeLogin(noticeData);
		} else {
			if(getIntent().getIntExtra("tag", 0) != 1) {
				showLoginScreen = false;
				
				int recordingCount = 0;
				if (settings.getLoginStatus() == 0) {
					recordingCount = RecordStore.getCloudCount();
				} else {
					recordingCount = RecordStore.getLocalCount();
				}
				
				// The count comes from the cloud when logged in and from local storage otherwise.
				if (recordingCount > 0) {
					Intent intent = new Intent();
					intent.setClass(this, RealPlayerActivity.class);
					intent.putExtra("firstShow", true);
					intent.putExtra("fromMainActivity", true);

					startActivity(intent);
				}
			}
		}
        
        // requestScanPermission uses the helper, so it has to be built first.
        permissionHelper = new RuntimePermissionHelper(appContext);
        
        requestScanPermission();
	}
	
	/**
	 * On Android 6.0 and later, asks the helper for all runtime permissions. Any exception is
	 * printed and ignored, so the screen still opens.
	 */
	private void requestScanPermission() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				this.permissionHelper
						.setAnimStyle(R.style.PermissionAnimFade)
						.requestAll();  
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Code 0 is the camera request from the scan tile: granted opens the scanner, denied lets the
	 * helper check what is still missing. Codes 100 and 101 are passed to permissionHelper. Code
	 * 101 looks only at the first result, and code 100 marks each granted permission before the
	 * check.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An empty result array means the request was cancelled, and indexing it would throw.
		if(grantResults.length == 0) {
			return;//权限请求被取消的情形，跳过
		}

		switch (requestCode) {
		case 0:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startScanner();
			} else {
				permissionHelper.checkRemaining();
			}
			break;
		case 101:
			if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
				permissionHelper.onDenied(permissions);
			} else {
				permissionHelper.continueRequest();
			}
			break;
		case 100:
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					permissionHelper.markGranted(permissions[i]);
				}
			}
			
			permissionHelper.checkRemaining();
			break;
		}
	}

    @Override
	public void onDestroy() {
		super.onDestroy();
        LogicManager.getInstance().removeListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	/**
	 * Static, so it can run with no activity alive. It stores nick and pwd in AppState, builds
	 * devHandler and proxyHandler, and calls CloudManager.login. proxyHandler maps the result code
	 * to a message for loginResultHandler: 0 gives sync_login_success, -3 gives alertMsg14, -2 and
	 * 1 give network_error_server, and any other code gives a string.
	 */
	public static void startCloudLogin(final Context context, final VSS_LOGIN_BY_THIRD_PARTY_PARAM thirdPartyPlatform, final String nick, final String pwd, 
			final Handler imageHandler, final Handler loginResultHandler, final String pushtoken) {
		// Read once here, so the branches in proxyHandler use the login type that was saved before
		// this call.
		final int loginMethod = AppSettings.getInstance(context).getLoginType();
		
		AppState.userName = nick;
		AppState.password = pwd;

		appContext = context;

        Logger.i("jhk_20170502","云端账号开始登陆");

		// One Message shared by all proxyHandler cases. It is filled and sent to
		// loginResultHandler once per login result.
		final Message msg = new Message();

		// 云端设备列表下载完成后，提示上传本地p2p设备
		Handler devHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what == 0) {
					deviceList = CloudManager.getInstance().getDeviceList();

					if(!AppSettings.getInstance(context).isP2pDevicesSynced()) {
						// The flag is saved before the prompt, so Cancel or a failed upload still
						// stops the prompt from coming back.
						AppSettings.getInstance(context).setP2pDevicesSynced(true);
						AppSettings.getInstance(context).flush();
						
						HashMap<String, DeviceInfo> pendingDevices = new HashMap<String, DeviceInfo>();
						
						List<DeviceInfo> dataList = DeviceListCache.getDevices();
						if(dataList != null) {
							for(DeviceInfo device : dataList) {
								if(device.getDeviceType() == 1) {
									pendingDevices.put(device.getUuid(), device);
								}
							}
							
							if(deviceList != null && deviceList.size() > 0) {
								for(DeviceInfo device : deviceList) {
									if(pendingDevices.containsKey(device.getUuid())) {
										pendingDevices.remove(device.getUuid());
									}
								}
							}
							
							// A final copy, so the dialog's listener and thread can capture it.
							final HashMap<String, DeviceInfo> pendingDeviceInfos = new HashMap<String, DeviceInfo>();
							pendingDeviceInfos.putAll(pendingDevices);
							
							// The counters for p2pUploadHandler are set before any upload is sent,
							// even when the map is empty and no prompt appears.
							pendingUploadCount = pendingDeviceInfos.size();
							uploadSucceeded = true;
							if(pendingDevices.size() > 0 && instance != null) {
								AlertDialog.Builder builder = new AlertDialog.Builder(instance);
						        builder.setTitle(R.string.alertTitle);
						        builder.setIcon(android.R.drawable.ic_dialog_info);
						        builder.setMessage(R.string.alertdialog_cloud_syncp2pdevice);
						        builder.setPositiveButton(R.string.alertOK, new DialogInterface.OnClickListener() {
					        		@Override
					        		public void onClick(DialogInterface dialogInterface, int i) {
										// Uploads run off the main thread. Each device reports to
										// p2pUploadHandler, then all uploaded UUIDs are bound for
										// push in one call.
										new Thread() {
											@Override
											public void run() {
												List<String> uuidList = new ArrayList<String>();
												
												for(Map.Entry<String, DeviceInfo> deviceInfoEntry : pendingDeviceInfos.entrySet()) {
													DeviceInfo deviceInfo = deviceInfoEntry.getValue();
													
													uuidList.add(deviceInfo.getUuid());
													
													CloudManager.getInstance().uploadDevice(deviceInfo, p2pUploadHandler);
												}
												
												if(uuidList.size() > 0) {
													// 绑定p2p
													PushManager.bindDevices(uuidList, 0, context);
												}
											}
										}.start();
					        		}
					        	});
						        builder.setNegativeButton(R.string.alertCancel, new DialogInterface.OnClickListener() {
					        		@Override
					        		public void onClick(DialogInterface dialogInterface, int i) {
					        		}
					        	});
						        builder.show();
							}
						}
					}
				}
			}
		};

		// Runs on the main thread with CloudManager's login result code. It dismisses any loading
		// dialog before handling the code.
		Handler proxyHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				try {
					if(loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				switch(message.what) {
				case 0:
					// Login with an empty name, from onCreate's logged-out path, stops here: no
					// token, status, account or device fetch.
					if (AppState.userName.isEmpty()) {
						return;
					}
					if(settings == null) {
						settings = AppSettings.getInstance(appContext);
					}
					// Token and status 0 are saved before loginResultHandler runs, so its init()
					// call draws the logged-in layout.
					AppState.token = VssManager.instance().getToken();
					settings.setLoginStatus(0);
					settings.flush();
					
                    // Types 0 and 6 save the typed name and password. Types 1, 5, 3 and 7 save the
                    // third-party nickname and token, so they need a non-null thirdPartyPlatform.
                    if(loginMethod == 0 || loginMethod == 6) {
						AccountStore.getInstance(appContext).saveAccount(nick, pwd);
					} else if(loginMethod == 1 || loginMethod == 5 ||
							loginMethod == 3 || loginMethod == 7) {
						AccountStore.getInstance(appContext).saveAccount(thirdPartyPlatform.nickName, thirdPartyPlatform.thirdPartyToken);
					}
					
					PushManager.register(appContext);
					// 登陆成功之后 下载设备列表
					CloudManager.getInstance().fetchDevices(devHandler);
					// Reads the list CloudManager holds now. devHandler reads it again when the
					// fetch reports success.
					deviceList = CloudManager.getInstance().getDeviceList();
					
					msg.what = message.what;
					msg.obj = R.string.sync_login_success;
					CommonUtils.sendMessage(loginResultHandler, msg);
					// Avatar work on a worker thread. For login types 1, 5, 4 and 3, a
					// checkHeadImage result of -3 makes it download the third-party icon URL and
					// upload it. Then the account avatar is always fetched into imageHandler.
					new Thread() {
						@Override
						public void run() {
							Logger.i("jhk_20180605","handler Login  -16---> 登录结束  开始下载头像");
							int loginMethod = AppSettings.getInstance(appContext).getLoginType();
							if(loginMethod == 1 || loginMethod == 5 ||
									loginMethod == 4 || loginMethod == 3) {
								int index = CloudManager.getInstance().checkHeadImage();
								Logger.i("jhk_20180605","handler Login  -17---> 第三方登录  检查头像 start = " + index);
								if(index == -3) {
									String headImgURL = AppState.headImageUrl;
									if(!headImgURL.isEmpty()) {
										Bitmap headImgBitmap = NetworkApi.downloadBitmap(headImgURL);
										Logger.i("jhk_20180605","handler Login  -18---> 第三方登录  上传头像 handImgURL =  " + headImgURL);
										if(headImgBitmap != null) {
											// 网络上传头像
											Logger.i("jhk_20180605","handler Login  -19---> 第三方登录  上传头像 start = " + NetworkApi.uploadHeadImage(AppState.token, headImgBitmap));
										} else {
											Logger.i("jhk_20180605","handler Login  -20---> 第三方登录  下载网络头像 bitmap == null ");
										}
									}
								}
							}
							// 获取用户头像
							CloudManager.getInstance().fetchHeadImage(imageHandler);
						}
					}.start();
					// Device and favorite lists load on a worker thread. The device list screen is
					// told to refresh only if it is open.
					new Thread() {
						@Override
						public void run() {
							AppContext.getInstance().loadDevices(AppState.token, 0, appContext);
							AppContext.getInstance().loadFavorites(AppState.token, 0);
							if (AppContext.getInstance().getDeviceListScreen() != null) {
								CommonUtils.sendEmptyMessage(AppContext.getInstance().getDeviceListScreen().refreshFavoriteHandler, 0);
								Logger.i("jhk_20170406","refreshFavoriteHandler  发送消息刷新列表");
							}
						}
					}.start();
					
					break;
				case -3:
					msg.what = message.what;
					msg.obj = R.string.alertMsg14;
					CommonUtils.sendMessage(loginResultHandler, msg);
					break;
				case -2:
				case 1:
					msg.what = message.what;
					msg.obj = R.string.network_error_server;
					CommonUtils.sendMessage(loginResultHandler, msg);
					break;
				default:
					msg.what = message.what;
					// Any unlisted code sends a string that joins a fixed number and the code with
					// "||", not an Integer.
					msg.obj = "2131690429||" + message.what;
					CommonUtils.sendMessage(loginResultHandler, msg);
					break;
				}

                Logger.i("jhk_20170330","登陆账号的结果  err = " + message.what);
			}
		};
		// Login results arrive through proxyHandler. A non-empty push token is also registered
		// with CloudManager after the login call.
		CloudManager.getInstance().login(context, thirdPartyPlatform, pushtoken, nick, pwd, proxyHandler);
        if (pushtoken != null && !pushtoken.equals("")) {
            CloudManager.getInstance().registerPushToken(pushtoken);
        }
	}

	/**
	 * Returns the cached avatar for userName, or null when no file exists. It also sets
	 * AppState.headImagePath as a side effect, for example media path plus "/amy_headimage.jpeg"
	 * for user amy.
	 */
	private Bitmap readCachedHeadImage(String userName) {
			// read cached head image
			String headMediaPath = MediaPathHelper.getMediaPath();
			AppState.headImagePath = headMediaPath + "/" + userName + "_headimage.jpeg";
			File headFile = new File(AppState.headImagePath);
			if (headFile.exists()) {
				return BitmapLoader.load(AppState.headImagePath, this);
			} 
		return null;
	}

	/**
	 * Redraws the screen for the current login status. Logged in enables the event tile, fetches
	 * the alarm-push config when a token exists, shows the account name and avatar, and refreshes
	 * the alarm button. Logged out greys out the alarm and event tiles and shows the default head.
	 * Both paths end by redrawing the unread badge.
	 */
	public void init() {
		if (settings.getLoginStatus() == 0) {
			
			registerText.setVisibility(View.GONE);
			loginText.setVisibility(View.GONE);
			try {
				userNameText.setVisibility(View.VISIBLE);
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			eventLayout.setEnabled(true);
			ImageView imageView = (ImageView) eventLayout.findViewById(R.id.main_event_im);
			TextView textView = (TextView) eventLayout.findViewById(R.id.main_event_tv);
			imageView.setImageResource(R.drawable.selector_img_event);
			textView.setTextAppearance(this, R.style.main_text);

			String[] accountInfos = dataManager.getAccount(1);
			// The config fetch is a network call on a worker thread. An empty reply sends what 0,
			// which only dismisses any alarm dialog, and anything else sends what 1, which parses
			// pushJson.
			if (!AppState.token.equals("")) {
				new Thread() {
					@Override
					public void run() {
						pushJson = NetworkApi.getAlarmPushConfig(pushToken, AppState.token);
						Log.d("pushtoken", pushToken);
						Log.d("jsonString", pushJson);
						if (pushJson.equals("")) {
							CommonUtils.sendEmptyMessage(handler, 0);
						} else {
							CommonUtils.sendEmptyMessage(handler, 1);
						}
					}
				}.start();
			}
			if (accountInfos != null && accountInfos.length > 0) {
				// accountInfos[0] is the stored account name, which is also the key for the cached
				// avatar file.
				userNameText.setText(accountInfos[0]);
				userNameText.setTextColor(getResources().getColor(R.color.white));
				// 读取头像
				loadHeadImage(accountInfos[0]);
			}
			
			refreshAlarmState();
		} else {
			loginText.setVisibility(View.VISIBLE);
			userNameText.setVisibility(View.GONE);

			alarmButton.setEnabled(false);
			alarmButton.setImageResource(R.drawable.alarm_gray);
			hideHead();
			
			eventLayout.setEnabled(false);
			ImageView imageView = (ImageView) eventLayout.findViewById(R.id.main_event_im);
			TextView textView = (TextView) eventLayout.findViewById(R.id.main_event_tv);
			imageView.setImageResource(R.drawable.eventcenter_g);
			textView.setTextColor(getResources().getColor(R.color.play_text_color));
			
		}
		
		CommonUtils.sendEmptyMessage(unreadBadgeHandler, 0);
	}


	// 显示头像
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressLint("NewApi")
	private void loadHeadImage(String userName) {
		// With no token, the app is offline: the cached or default head is shown with the
		// no-network overlay visible. With a token, setHeadBitmap hides the overlay and falls back
		// to the default head when no file was cached.
		Bitmap bitmap = readCachedHeadImage(userName);
		if(AppState.token.trim().length() == 0) {
			if(bitmap != null) {
				showHeadImage(bitmap);
			} else {
				showDefaultHead();
			}
		} else {
			Logger.i("jhk_20170220","显示最后一次下载的头像");
			setHeadBitmap(bitmap);
		}
	}

	/**
	 * Static so imageHandler can call it from the login path. A bitmap with width 0 leaves the
	 * current image unchanged. The no-network overlay is hidden in all cases.
	 */
	public static void setHeadBitmap(Bitmap bitmap) {
		if (headImage != null) {
			if (bitmap != null && bitmap.getWidth() > 0) {
				headImage.setImageBitmap(bitmap);
				
				Logger.i("jhk_20170220","MainActivity_HeadImageBitmap 显示用户上传的头像");
			} else if (bitmap == null) {
				headImage.setImageResource(R.drawable.head);
				Logger.i("jhk_20170220","MainActivity_HeadImageBitmap 显示默认头像");
			}
		}
		if (headImageNoNet != null) {
			headImageNoNet.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Logged-out look: the default head with the no-network overlay hidden.
	 */
	public void hideHead() {
		headImage.setImageResource(R.drawable.head);
		headImageNoNet.setVisibility(View.INVISIBLE);
	}

	/**
	 * Offline look: the cached avatar with the no-network overlay shown.
	 */
	public void showHeadImage(Bitmap bitmap) {
		headImage.setImageBitmap(bitmap);
		headImageNoNet.setVisibility(View.VISIBLE);
	}

	/**
	 * Offline look when no avatar is cached.
	 */
	public void showDefaultHead() {
		headImage.setImageResource(R.drawable.head);
		headImageNoNet.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the alarm guide image and records that it has been shown, so it appears only once.
	 * what 1 comes after the config loads. what 2 comes from the alarm tile and tags the guide
	 * with the pending request, so tapping the guide carries it out.
	 */
	Handler alarmPushHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AlarmPushInfo alarmInfo = (AlarmPushInfo) msg.obj;

			switch (msg.what) {
			case 1:  //先到主页，再登陆
				Logger.i("jhk_20170920","先到主页，再登陆 value_alarmPush = " + alarmPushValue);

				if (settings != null) {
					userGuideImage.setVisibility(View.VISIBLE);
					
					settings.setAlarmGuideShown(true);
					settings.flush();
                }

				break;

			case 2: //主页，点击铃铛打开
				Logger.i("jhk_20170920","主页，点击铃铛打开 value_alarmPush = " + alarmPushValue);
				try {
					if (settings != null) {
						userGuideImage.setVisibility(View.VISIBLE);
						userGuideImage.setTag(alarmInfo);
						settings.setAlarmGuideShown(true);
						settings.flush();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			
		}

	};

	// 按推送设置刷新报警按钮
	@SuppressLint("HandlerLeak")
	public void refreshAlarmState() {
		// The button is enabled by login status, while its icon follows the stored alarm value:
		// non-zero shows the active alarm icon and 0 shows the other.
		alarmSettings = AlarmConfigStore.load();

		alarmPushValue = alarmSettings.getAlarmPushValue();

		if (settings.getLoginStatus() == 0) {
			alarmButton.setEnabled(true);
		} else {
			alarmButton.setEnabled(false);
		}

		if (alarmPushValue != 0) {
			alarmButton.setImageResource(R.drawable.alarm);
		} else {
			alarmButton.setImageResource(R.drawable.alarm_c);
		}
	}

	/**
	 * Looks up every view and sets this activity as their click listener. It has to run before
	 * init() and the badge handler, which read these views.
	 */
	private void bindViews() {
		alarmButton = (ImageView) findViewById(R.id.main_alarm);
		settingButton = (ImageView) findViewById(R.id.main_set);
		userGuideImage = (ImageView) findViewById(R.id.event_userguid_main);
		headImage = (CircleImageView) findViewById(R.id.main_head);
		headImageNoNet = (CircleImageView) findViewById(R.id.main_head_nonet);
		registerText = (TextView) findViewById(R.id.main_register);
		loginText = (TextView) findViewById(R.id.main_login);
		userNameText = (TextView) findViewById(R.id.main_user);
		previewLayout = (LinearLayout) findViewById(R.id.main_preview);
		replayLayout = (LinearLayout) findViewById(R.id.main_replay);
		deviceLayout = (LinearLayout) findViewById(R.id.main_device);
		eventLayout = (RelativeLayout) findViewById(R.id.main_event);
		controlLayout = (LinearLayout) findViewById(R.id.main_control);
		mediaLayout = (LinearLayout) findViewById(R.id.main_media);
		// 未读数量
		unreadCountView = (TextView) findViewById(R.id.main_event_unread_count);

		alarmButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		headImage.setOnClickListener(this);
		headImageNoNet.setOnClickListener(this);
		registerText.setOnClickListener(this);
		loginText.setOnClickListener(this);
		userNameText.setOnClickListener(this);
		previewLayout.setOnClickListener(this);
		replayLayout.setOnClickListener(this);
		deviceLayout.setOnClickListener(this);
		eventLayout.setOnClickListener(this);
		controlLayout.setOnClickListener(this);
		mediaLayout.setOnClickListener(this);
		// Tapping the guide hides it. If it was tagged with a request from the alarm tile, the
		// deferred toggle runs now: the dialog is shown and the request is sent.
		userGuideImage.setOnClickListener(new ImageView.OnClickListener() {
		@Override
			public void onClick(View v) {
		        userGuideImage.setVisibility(View.GONE);
				try {
					AlarmPushInfo alarmInfo = (AlarmPushInfo) userGuideImage.getTag();
					if(alarmInfo != null) {
						alarmDialog = buildAlarmDialog(true);
						alarmDialog.show();
						sendAlarmPush(alarmInfo, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		        }
	        });
		
		// 扫描p2p设备
		scanButton = (ImageView) findViewById(R.id.main_scan);
		scanButton.setOnClickListener(this);
	}

	/**
	 * Handles taps on the menu tiles and header views, opening the matching screen or running the
	 * alarm toggle or scanner.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.main_alarm:
			// The request flips the current state. A non-zero value asks to turn push off, and 0
			// asks to turn it on without sleep, which handler case 2 records as 10.
			AlarmPushInfo alarmInfo = new AlarmPushInfo();
			String appDeviceToken = alarmSettings.getAppDeviceToken();
			String deviceToken = alarmSettings.getDeviceToken();

			if (alarmPushValue != 0) {
				alarmInfo.setPushEnabled(false);
				alarmDialog = buildAlarmDialog(false);
			} else {
				alarmInfo.setPushEnabled(true);
				alarmInfo.setSleepEnabled(false);
				alarmDialog = buildAlarmDialog(true);
			}
			
			alarmInfo.setAppDeviceToken(appDeviceToken);
			alarmInfo.setDeviceToken(deviceToken);
			
			{
				// The first toggle on push channel 1 in CN, TW or HK shows the guide instead. The
				// request waits on the guide's tag until the user taps it.
				String country = getResources().getConfiguration().locale.getCountry();
				if (!settings.isAlarmGuideShown() && settings.getPushChannel() == 1 && (country.equals("CN") || country.equals("TW") || country.equals("HK"))) {
					Message tempMsg = new Message();
					tempMsg.what = 2;
					tempMsg.obj = alarmInfo;
					alarmPushHandler.sendMessage(tempMsg);
				} else {
					alarmDialog.show();
					
					sendAlarmPush(alarmInfo, null);
				}
			}
			
			break;

		case R.id.main_set:
			intent.setClass(this, SettingActivity.class);
			startActivity(intent);
			break;

		// Logged-in users go to the logout screen. Others go to the login screen with tag 1.
		case R.id.main_head:
		case R.id.main_head_nonet:
		case R.id.main_user:
			if (settings.getLoginStatus() == 0) {
				intent.setClass(this, LogoutActivity.class);
				startActivity(intent);
			} else {
				intent.setClass(this, CloudviewActivity.class);
				intent.putExtra("tag", 1);
				startActivity(intent);
			}
			break;
		case R.id.main_register:
			intent.setClass(this, CloudregisterActivity.class);
			startActivity(intent);
			break;

		case R.id.main_login:
			intent.setClass(this, CloudviewActivity.class);
			intent.putExtra("tag", 1);
			startActivity(intent);
			break;

		case R.id.main_preview:
			intent.setClass(this, RealPlayerActivity.class);
			intent.putExtra("firstShow", true);
			intent.putExtra("fromMainActivity", true);
			startActivity(intent);
			break;

		case R.id.main_replay:
			intent.setClass(this, BackPlayerActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putString("isFromActivity", "MainActivity");
            intent.putExtras(mBundle);
			startActivity(intent);
			break;

		// Events need a cloud token. Without one, only a reminder toast is shown.
		case R.id.main_event:
			if (AppState.token.equals("")) {
				Toast.makeText(appContext, R.string.sync_login_first, Toast.LENGTH_SHORT).show();
				return;
			}
			intent.setClass(this, EventActivity.class);
			startActivity(intent);
			break;

		case R.id.main_control:
			intent.setClass(this, RemotePlayerActivity.class);
			startActivity(intent);
			break;

		// On Android 6.0 and later, the camera permission is checked first. Request code 0 leads
		// back to startScanner through onRequestPermissionsResult.
		case R.id.main_scan:
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(PermissionUtil.hasPermission(appContext, "android.permission.CAMERA")) {
					startScanner();
				} else {
					permissionHelper.requestPermission("android.permission.CAMERA", 0);
				}
			} else {
				startScanner();
			}
			break;

		// These extras set up the device manager in its full list mode with favorites enabled and
		// history off.
		case R.id.main_device:
			intent.setClass(this, DeviceManageActivityTwo.class);
			intent.putExtra("IsRealPlayer", "MainActivity");
			intent.putExtra("DevicesList", true);
			intent.putExtra("DevFavorite", true);
			intent.putExtra("ChanFavorite", true);
			intent.putExtra("FavoriteRealPlay", true);
			intent.putExtra("DevHistory", false);
			intent.putExtra("IsSingleChannel", false);
			intent.putExtra("IsSingleDevice", false);
			startActivity(intent);
			break;
		case R.id.main_media:
			Intent myIntent = new Intent();
			myIntent.setClass(this, LocalAlbumActivity.class);
			startActivity(myIntent);
			break;
		}
	}

	/**
	 * Sends the alarm-push change on a worker thread. Result 0 posts what 2 and anything else
	 * posts what 3, to responseHandler when given, otherwise to this activity's handler. Callers
	 * in this class pass null.
	 */
	public void sendAlarmPush(final AlarmPushInfo alarmInfo, final Handler responseHandler) {
		new Thread() {
			@Override
			public void run() {
				int updateState = NetworkApi.updateAlarmPush(pushToken, AppState.token, alarmInfo);

				if (responseHandler != null) {
					if (updateState == 0) {
						CommonUtils.sendEmptyMessage(responseHandler, 2);
					} else {
						CommonUtils.sendEmptyMessage(responseHandler, 3);
					}
				} else {
					if (updateState == 0) {
						CommonUtils.sendEmptyMessage(handler, 2);
					} else {
						CommonUtils.sendEmptyMessage(handler, 3);
					}
				}
			}
		}.start();

	}

	/**
	 * Dismisses any alarm dialog first, whatever the result. Case 1 applies the fetched config,
	 * case 2 flips and saves the local state after a successful update, and case 3 shows the
	 * failure toast. The value is not changed on failure, so the toast still matches the requested
	 * action.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			try {
				if(alarmDialog != null) {
					if(alarmDialog.isShowing()) {
						alarmDialog.dismiss();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			switch (msg.what) {
			case 1:
				// A null parse result, such as a malformed reply, leaves the stored alarm state
				// untouched.
				AlarmPushInfo alarmInfo = JsonParser.parseAlarmPushInfo(pushJson);
				if(alarmInfo == null) {
					break;
				}
				// Example: push on with sleep on gives 11, push on alone gives 10, and push off
				// gives 0.
				if (alarmInfo.isPushEnabled()) {
					if (alarmInfo.isSleepEnabled()) {
						alarmPushValue = 11;
					} else {
						alarmPushValue = 10;
					}
				} else {
					alarmPushValue = 0;
				}
				
				alarmSettings.setAlarmPushValue(alarmPushValue);
				alarmSettings.setAppDeviceToken(alarmInfo.getAppDeviceToken());
				alarmSettings.setDeviceToken(alarmInfo.getDeviceToken());
				AlarmConfigStore.save(alarmSettings);	

				refreshAlarmState();
				String country = getResources().getConfiguration().locale.getCountry();
				if (!settings.isAlarmGuideShown() && settings.getPushChannel() == 1 && (country.equals("CN") || country.equals("TW") || country.equals("HK"))
						&& alarmPushValue != 0) {
					Logger.i("jhk_20170927","登录成功 发送 = " + settings.getPushChannel());
					alarmPushHandler.sendEmptyMessage(1);
				} 
				break;
			case 2:
				// Example: with value 11, a successful toggle was a close request, so the value
				// becomes 0. From 0 it becomes 10.
				if (alarmPushValue != 0) {
					Toast.makeText(appContext, getResources().getString(R.string.alarmpush_close_successful), Toast.LENGTH_SHORT).show();
					alarmPushValue = 0;
					alarmButton.setImageResource(R.drawable.alarm_c);
				} else {
					Toast.makeText(appContext, getResources().getString(R.string.alarmpush_open_successful), Toast.LENGTH_SHORT).show();
					alarmPushValue = 10;
					alarmButton.setImageResource(R.drawable.alarm);
				}
				
				alarmSettings.setAlarmPushValue(alarmPushValue);
				AlarmConfigStore.save(alarmSettings);
				break;
			case 3:
				if(alarmPushValue != 0) {
					Toast.makeText(appContext, getResources().getString(R.string.alarmpush_close_fail), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(appContext, getResources().getString(R.string.alarmpush_open_fail), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * what 0 (timed out) and what 1 (token ready) are handled the same way. The event opens only
	 * if a token exists by the time the message is handled.
	 */
	@SuppressLint("HandlerLeak")
	private Handler noticeHandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
			case 1:
				if(loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					if (!AppState.token.equals("")) {
						String noticeJson = (String) msg.obj;

						JSONObject jsonObj = new JSONObject(noticeJson);
						// The part before the first underscore of mediakey is the device id.
						// Example: "ABC_123" gives "ABC".
						String[] mediaKeyParts = jsonObj.getString("mediakey").split("[_]");

						// For a known device, both screens are started so the event list sits
						// under the detail screen. Otherwise only the event list opens. A JSON
						// error is caught and nothing opens.
						if(PushManager.hasDevice(mediaKeyParts[0])) {
							Intent[] intents = new Intent[2];
							intents[0] = new Intent(appContext, EventActivity.class);
							intents[1] = new Intent(appContext, EventDetailActivity.class);
							intents[1].putExtra("noticeData", noticeJson);
							
							startActivities(intents);
						} else {
							Intent intent = new Intent(appContext, EventActivity.class);
							startActivity(intent);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				 break;
			}
		}
	};

	/**
	 * Builds, but does not show, the waiting dialog for an alarm-push change. isOpen picks the
	 * open or the close text. The handler dismisses it when the request finishes.
	 */
	private Dialog buildAlarmDialog(boolean isOpen) {
		View layout = LayoutInflater.from(this).inflate(R.layout.remind_dialog, null);
		TextView remindTextView = (TextView) layout.findViewById(R.id.text_remind_dialog);
		LinearLayout dialogLayout = (LinearLayout) layout.findViewById(R.id.dialog_layout);

		if (isOpen) {
			remindTextView.setText(getResources().getString(R.string.alarmpush_open));
		} else {
			remindTextView.setText(getResources().getString(R.string.alarmpush_close));
		}

		Dialog remindDialog = new Dialog(this, R.style.loading_dialog);
		remindDialog.setContentView(dialogLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		return remindDialog;

	}

	/**
	 * Refreshes logic state, fetches the unread count in the background and redraws the badge each
	 * time the screen returns. For password logins with a stored account, it picks pushToken
	 * again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			logic.refresh(false);

			CommonUtils.sendEmptyMessage(unreadCountHandler, 0);
			CommonUtils.sendEmptyMessage(unreadBadgeHandler, 0);

			Logger.i("重新链接","开始检测");

			//【全局变量】pushToken申请
			if(settings.getLoginType() == 6 && dataManager.getAccount(1) != null) {
				if(loginMethodCache == 0) {
					pushToken = settings.getDefaultPushToken();
				} else {
					pushToken = settings.getChannelPushToken();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets ThirdPartyLogin results: -2 is cancelled, -1 is failed, and 0 carries the platform's
	 * token, openId, nickname and icon in the message data. On success, the third-party token is
	 * used as the password for the cloud login.
	 */
	Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -2:
				Logger.i("jhk_20180605","loginHandler ---->  授权失败 -2");
				Toast.makeText(appContext, R.string.home_login_cancel, Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Logger.i("jhk_20180605","loginHandler ---->  授权失败 -1");
				Toast.makeText(appContext, R.string.home_login_error, Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Logger.i("jhk_20180605","loginHandler ---->  授权成功");
				Bundle bundle = msg.getData();
				// 第三方登陆
				VSS_LOGIN_BY_THIRD_PARTY_PARAM platform = new VSS_LOGIN_BY_THIRD_PARTY_PARAM();
				platform.thirdPartyToken = bundle.getString("thirdPartyToken");
				platform.openId = bundle.getString("openId");
				platform.nickName = bundle.getString("nickName");
				platform.icon = bundle.getString("icon");
				
				//云端服务器地址和端口
				platform.server = "www.streamcloud.example";
				// platform.type follows the stored login type, so the same code serves every
				// third-party platform.
				platform.port = 80;
				platform.type = settings.getLoginType();
				
				AppState.userName = platform.nickName;
				AppState.headImageUrl = platform.icon;
				AppState.password = platform.thirdPartyToken;

				Logger.i("jhk_20180605","loginHandler ---->  开始登录服务器 ");
				startCloudLogin(appContext, platform, platform.nickName, platform.thirdPartyToken, imageHandler, loginResultHandler, pushToken);
				break;
			}
		}
	};

    /**
     * Turns the refreshed OAuth token and email into a third-party login. It has to run on the
     * main thread, where Handlers are created.
     */
    private Handler vimarLoginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = (Bundle) msg.obj;
            String email = bundle.getString("email");
            String accessToken = bundle.getString("token");

            VSS_LOGIN_BY_THIRD_PARTY_PARAM platform = new VSS_LOGIN_BY_THIRD_PARTY_PARAM();
            platform.thirdPartyToken = accessToken;
            platform.openId = email;
            platform.nickName = email;
            platform.icon = "";

            //云端服务器地址和端口
            platform.server = "www.streamcloud.example";
            platform.port = 80;
            platform.type = 7;
            // Login type 7 is saved before startCloudLogin, so proxyHandler saves the email and
            // token as the account.
            settings.setLoginType(7);
            //保存登录方式
            settings.flush();

            startCloudLogin(appContext, platform, email, accessToken, imageHandler, loginResultHandler, pushToken);
        }
    };

	/**
	 * Always calls init() again to show the new login status. Only the first result goes on. A
	 * msg.obj that parses to a resource id runs shutdownHelper step 2, checks the network and
	 * toasts that text; success sends such an id too.
	 */
	private Handler loginResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Logger.i("jhk_20170220","handleMessage");
			init();
			if (msg == null || !initialLoginPending) {
				return;
			}
			initialLoginPending = false;
			
			int failureTextID = CommonUtils.parseInt(msg.obj, -1);
			if(failureTextID != -1) {
				shutdownHelper.execute(appContext, 2);
				
				checkNetworkAndSync();
				Toast.makeText(appContext, failureTextID, Toast.LENGTH_SHORT).show();
			} 
		}
	};

	/**
	 * The badge is redrawn on every start. A stored server version of -1 means none was received,
	 * and the version check is skipped.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		CommonUtils.sendEmptyMessage(unreadBadgeHandler, 0);

		int serverVersion = settings.getServerVersion();
		Logger.i("jhk_20180511", "服务器版本号 : " + serverVersion);
		if(serverVersion != -1) {
			ServerVersionChecker.check(appContext, true, serverVersion);
		} else {
			Logger.i("jhk_20180511", "没有获取到服务器版本号 " + serverVersion);
		}
	}

	/**
	 * Time of the last back press in milliseconds. 0 makes the first press always show the hint.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Two back presses within 2000 ms exit the app. Example: a press at 0 ms shows the hint, a
	 * press at 1500 ms exits, and a press at 2500 ms shows the hint again. The exit moves the task
	 * back, starts shutdown step 4, starts a thread that polls isDone, and calls exit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			
			// 两次返回键退出
			if(System.currentTimeMillis() - lastBackPressTime > 2000) {
				Toast.makeText(this, getResources().getString(R.string.home_exit), Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				moveTaskToBack(false);

				shutdownHelper = new ShutdownHelper();
				shutdownHelper.execute(this, 4);

				new Thread() {
					@Override
					public void run() {
						while(!shutdownHelper.isDone()) {
						}
					}
				}.start();

				VSSApplication.getInstance().exit();
			}
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Request code 110 is the return from the permission settings screen, which the helper
	 * rechecks.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 从权限设置界面返回
		if (requestCode == 110) {
            permissionHelper.onSettingsReturned();
		}
	}

	/**
	 * On a worker thread, toasts the network type: none gives 1, Wi-Fi gives 2 and mobile gives 3.
	 * Only on Wi-Fi are the stored geo and click records uploaded as CSV and then cleared, so on
	 * mobile data they keep building up. Exceptions are printed and ignored.
	 */
	public void checkNetworkAndSync() {
		new Thread() {
			@Override
			public void run() {
				try {
					ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = connectivityManager.getActiveNetworkInfo();
					if (info == null || !info.isAvailable()) {
						networkStateHandler.sendEmptyMessage(1);
						return;
					} else {
						if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
							networkStateHandler.sendEmptyMessage(2);

							String gcsv = CsvFormatter.geoToCsv(statsStore.getGeoRecords());
							NetworkApi.uploadCsv("geo", "geo.csv", gcsv);

							String ccsv = CsvFormatter.clicksToCsv(statsStore.getClickRecords());
							NetworkApi.uploadCsv("click", "click.csv", ccsv);

							statsStore.clear();
						} else if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) {
							networkStateHandler.sendEmptyMessage(3);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Shows the toast picked by checkNetworkAndSync. Unknown codes are ignored.
	 */
	Handler networkStateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(appContext, R.string.network_no, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(appContext, R.string.network_wifi, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(appContext, R.string.network_4G, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Only what 0 (server offline) shows a toast. The online message (what 1) is ignored.
	 */
	Handler serverStateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				Toast.makeText(appContext, R.string.network_failToServer, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * May be called off the main thread, so it only posts to serverStateHandler. Any exception is
	 * caught.
	 */
	@Override
	public void onServerStateChange(LOGIC_SERVER_STATE info) {
		try {
			Logger.i("jhk_20170307","p2p服务器状态  回调 onServerStateChange online = " + info.online + "|| server = " + info.server + "|| error = " + info.error);
			
			Message msg = new Message();
			if(info.online) {
				msg.what = 1;
				
				this.serverStateHandler.sendMessage(msg);
			} else {
				msg.what = 0;
				this.serverStateHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does not track state here. It only asks the device list screen to redraw, if that screen is
	 * open.
	 */
	@Override
	public void onDeviceStateChange(int did, LOGIC_DEVICE_STATE info) {
		Logger.i("jhk_20170307","设备状态  回调 onDeviceStateChange online = " + info.online + "|| error = " + info.error + "|| channels = " + info.channels + "|| did = " + did);
		
		if (AppContext.getInstance().getDeviceListScreen() != null) {
			CommonUtils.sendEmptyMessage(AppContext.getInstance().getDeviceListScreen().refreshDeviceHandler, 0);
			Logger.i("jhk_20170307","refreshDeviceHandler  发送消息刷新列表");
		}
	}

	/**
	 * A VSS login result of 0 saves the new token and fetches the avatar again. Other codes are
	 * ignored.
	 */
	private Handler vssLoginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0) {
				AppState.token = VssManager.instance().getToken();
				
				CloudManager.getInstance().fetchHeadImage(imageHandler);	
			}
		}
	};

	/**
	 * The error code becomes the message's what, so vssLoginHandler runs on the main thread.
	 */
	@Override
	public void onVssLogin(int err) {
		vssLoginHandler.sendEmptyMessage(err);
	}

	/**
	 * Shows a loading dialog and polls for a token every 300 ms. The loop stops once i passes 100,
	 * which is 101 sleeps or about 30.3 s, and then sends what 0. If the token is already there, i
	 * stays 0 and what 1 is sent at once.
	 */
	private void handleNoticeLogin(final String noticeData) {
		loadingDialog = DialogFactory.createDialog(appContext, R.string.sync_logining);
		loadingDialog.show();

		// 等待登录完成（最多约30秒）后再打开推送事件
		new Thread() {
			@Override
			public void run() {
				int i = 0;
				while(AppState.token.equals("")) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// stop thread
					if(++i > 100) {
						break;
					}
				}

				Message msg = new Message();
                msg.obj = noticeData;
				if(i > 100) {
					msg.what = 0;
					CommonUtils.sendMessage(noticeHandler, msg);
				} else {
					msg.what = 1;
					CommonUtils.sendMessage(noticeHandler, msg);
				}
			}
		}.start();
	}
	
	// 切换到扫描界面
	private void startScanner() {
		// Passes this activity's TAG as the scanner's "tag" extra, so the scanner can tell where
		// it was opened from.
		Intent intent = new Intent();
		intent.setClass(this, CaptureActivity.class);
		
		intent.putExtra("tag", TAG);
		
		startActivity(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		Logger.i("jhk_20181016","onRestart");
	}
}
