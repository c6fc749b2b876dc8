/*
 * Runs app start-up: it sets server addresses for two product editions, starts push handling,
 * loads the local data stores and applies pending one-time maintenance, then initialises the logic
 * layer on a background thread. When that thread finishes it messages noticeHandler on the main
 * thread, which calls navigateNext to pick the next screen. The choice depends on password
 * protection, the stored account, launch state and whether the privacy policy is accepted. onStart
 * separately fetches the server version in the background when a network is available.
 */
package com.valbevan.vssmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valbevan.mobilelogic.LOGIC_INIT_PARAM;
import com.valbevan.mobilelogic.Logic;
import com.valbevan.vssmobile.common.ProductEdition;
import com.valbevan.vssmobile.manager.CloudManager;
import com.valbevan.vssmobile.data.AppInitializer;
import com.valbevan.vssmobile.data.CacheStore;
import com.valbevan.vssmobile.data.ContactStore;
import com.valbevan.vssmobile.data.ItemStore;
import com.valbevan.vssmobile.data.RecordStore;
import com.valbevan.vssmobile.data.ChannelStore;
import com.valbevan.vssmobile.data.AccountStore;
import com.valbevan.vssmobile.data.DeviceDataManager;
import com.valbevan.vssmobile.data.AlarmConfigStore;
import com.valbevan.vssmobile.model.DeviceEntry;
import com.valbevan.vssmobile.http.NetworkApi;
import com.valbevan.vssmobile.more.PrivacyPolicyActivity;
import com.valbevan.vssmobile.push.PushManager;
import com.valbevan.vssmobile.utils.AppConfig;
import com.valbevan.vssmobile.utils.AppState;
import com.valbevan.vssmobile.utils.AppSettings;
import com.valbevan.vssmobile.utils.Logger;

import java.util.List;

public class SplashActivity extends BaseActivity  {

	/**
	 * Inclusive range of previously stored version codes for which navigateNext swaps launch state
	 * between 0 and 1.
	 */
	private static int upgradeVersionLow = 201704110;
	private static int upgradeVersionHigh = 201704261;

	private Context m_context;

	private AppSettings settingsPrefs;
	/**
	 * Refreshed in onStart from the active network info.
	 */
	private boolean networkAvailable = true;
	AccountStore accountStore;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppState.splashShowing = true;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// For these two editions, server addresses come from the COUNTRY preferences, with
		// built-in defaults for any key that is absent.
		if (AppConfig.edition == ProductEdition.VSS_Laveiew_Mobile || AppConfig.edition == ProductEdition.VSS_Laview_Patrol) {
			SharedPreferences sp = getSharedPreferences("COUNTRY", Context.MODE_PRIVATE);
			String webUrl = sp.getString("web_info", "http://us.web.example");
			String regUrl = sp.getString("reg_info", "http://us.cms.example:9601");
			String CMShostUrl = sp.getString("CMShostUrl", "cms.host.example");
			NetworkApi.setServerUrls(webUrl, regUrl, CMShostUrl);
		}

		settingsPrefs = AppSettings.getInstance(this);

		m_context = this;
		PushManager.start(getApplicationContext());
		// A background token request is made only when the push channel is not 1 and no default
		// token is stored yet; the value returned by getToken is not used here.
		if(settingsPrefs.getPushChannel() != 1 && settingsPrefs.getDefaultPushToken().equals("")){
			new Thread(){
				public void run(){
					super.run();
					try {
						FirebaseInstanceId.getInstance().getToken();
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		}

		accountStore = AccountStore.getInstance(this);
		AppInitializer.initialize(this);

		CacheStore.load();
		ContactStore.load();
		AlarmConfigStore.load();

		// Pending maintenance: every item in list (1, 1) with status 1 is reset to 0, each item is
		// saved back, and then the flag is cleared.
		if(AppState.needSyncDevices){
			List<DeviceEntry> list = ItemStore.listItems(1, 1);
			if(list != null){
				for(DeviceEntry entity : list){
					if(entity.getStatus() == 1){
						entity.setStatus(0);
					}
					ItemStore.saveItem(1, entity, 1);
				}
			}

			AppState.needSyncDevices = false;
		}

		if(AppState.needClearRecords){
			RecordStore.clearRecords(1);
			AppState.needClearRecords = false;
		}
		ChannelStore.load();
		DeviceDataManager.load();


		// 初始化 Vss Logic
		new Thread(){
			// Logic and CloudManager initialisation run off the main thread, and message 0 is sent
			// only after both return, so navigation waits for them.
			public void run(){
				LOGIC_INIT_PARAM param = new LOGIC_INIT_PARAM();
				Logic.instance().init(param);
				CloudManager.getInstance().init(getApplicationContext());
				noticeHandler.sendEmptyMessage(0);
			};
		}.start();

	}


	private Handler noticeHandler = new Handler() {
		public void handleMessage(android.os.Message m) {
			if (m.what == 0) {
				// The optional noticeData extra is forwarded by navigateNext to MainActivity or to
				// the privacy screen.
				String noticeData = getIntent().getStringExtra("noticeData");
				navigateNext(noticeData);
			}
			super.handleMessage(m);
		}

	};

	private void navigateNext(final String noticeData) {
		try {
			// Example: a stored versionCode of 201704200 lies in range, so launch state 0 becomes
			// 1, or 1 becomes 0, while -1 is left alone. The stored code is then replaced by the
			// current one whenever they differ.
			int currentVersionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			int versionCode = sharedPreferences.getInt("versionCode", 0);

			if (versionCode >= upgradeVersionLow && versionCode <=upgradeVersionHigh) {
				if(settingsPrefs.getLaunchState() == 0){
					settingsPrefs.setLaunchState(1);
				} else if(settingsPrefs.getLaunchState() == 1){
					settingsPrefs.setLaunchState(0);
				}
				settingsPrefs.flush();
			}
			if (currentVersionCode != versionCode) {
				sharedPreferences.edit().putInt("versionCode", currentVersionCode).commit();
			}

			// Posted with zero delay, so the routing runs after the current message handling
			// returns.
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// Route order: password protection goes to VerifyActivity. Otherwise, with no
					// stored account, launch state 1 goes to MainActivity and any other value
					// resets launch state to -1 and goes to CloudviewActivity; a stored account
					// goes to MainActivity with noticeData. Each branch stacks
					// PrivacyPolicyActivity on top while the policy is not accepted.
					if (settingsPrefs.isPasswordEnabled()){
						// With no stored account, launch state -1 is recorded before verification.
						String[] accounts = accountStore.getAccount(1);
						if(accounts == null){
							settingsPrefs.setLaunchState(-1);
							settingsPrefs.flush();
						}
						// 是否需要弹窗 隐私政策
						if(settingsPrefs.isPrivacyAccepted()){
							Intent loginIntent = new Intent(m_context, VerifyActivity.class);
							startActivity(loginIntent);
						}else{
							// startActivities places the last intent on top, so the privacy screen
							// appears first, above the target screen.
							Intent[] intents = new Intent[]{
									new Intent(m_context, VerifyActivity.class),
									new Intent(m_context, PrivacyPolicyActivity.class)
							};
							startActivities(intents);

						}


						finish();
					} else if (accountStore.getAccount(1) == null) {
						if (settingsPrefs.getLaunchState() == 1) {
							//没有隐私政策
							if(!settingsPrefs.isPrivacyAccepted()){
								Intent[] intents = new Intent[]{
										new Intent(m_context, MainActivity.class),
										new Intent(m_context, PrivacyPolicyActivity.class)
								};
								startActivities(intents);
							}
							// 有隐私政策
							else{
								Intent mainIntent = new Intent(m_context, MainActivity.class);
								startActivity(mainIntent);
							}

						}else{
							settingsPrefs.setLaunchState(-1);
							settingsPrefs.flush();
							if(!settingsPrefs.isPrivacyAccepted()){
								Intent[] intents = new Intent[]{
										new Intent(m_context, CloudviewActivity.class),
										new Intent(m_context, PrivacyPolicyActivity.class)
								};
								startActivities(intents);
							}
							else{
								Intent cloudviewIntent = new Intent(m_context, CloudviewActivity.class);
								startActivity(cloudviewIntent);
							}

						}
						finish();
					} else {


						//没有隐私政策
						if(!settingsPrefs.isPrivacyAccepted()){
							Intent mainIntent = new Intent(m_context, MainActivity.class);
							Intent privacyIntent = new Intent(m_context, PrivacyPolicyActivity.class);
							// noticeData is attached only when it is non-empty, and only to the
							// screen that ends up on top.
							if(null != noticeData && !noticeData.equals(""))
								privacyIntent.putExtra("noticeData", noticeData);
							Intent[] intents = new Intent[]{
									mainIntent,
									privacyIntent
							};
							startActivities(intents);
						}
						// 有隐私政策
						else{
							Intent mainIntent = new Intent(m_context, MainActivity.class);
							if(null != noticeData && !noticeData.equals(""))
								mainIntent.putExtra("noticeData", noticeData);
							startActivity(mainIntent);
						}
						finish();
					}
				}
			},0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Network availability is re-checked on every start, and a null active network info counts
		// as unavailable.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		if (ni != null) {
			networkAvailable = ni.isAvailable();
		} else {
			networkAvailable = false;
		}
		if(networkAvailable){
			new Thread(){
				public void run(){
					int ver = NetworkApi.getServerVersion(SplashActivity.this);
					// A return of -1 means no version was obtained, and the stored server version
					// is then left unchanged.
					if(ver != -1){
						settingsPrefs.setServerVersion(ver);
						Logger.i("dbg_20180511","服务器版本号 : " + ver);
					}else{
						Logger.i("dbg_20180511", "没有获取到服务器版本号 ");
					}
				}
			}.start();
		}else{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.alertMsg20),
					Toast.LENGTH_SHORT).show();
		}

	}


}
