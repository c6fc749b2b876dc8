/*
 * Presents the cloud sign-in screen and routes each way of entering the app: account and password,
 * three third-party authorisations, a separate login screen that returns an email and token, or
 * local entry without the cloud. Each cloud path records a login type in the settings, shows the
 * loading dialog and hands credentials to MainActivity.startCloudLogin together with imageHandler
 * and completionHandler. Third-party paths first go through thirdPartyHandler, which builds the
 * login parameter once authorisation returns. completionHandler closes the dialog and then either
 * enters the app or resets the login type and shows the error string carried by the message.
 */
package com.valbevan.vssmobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.valbevan.mobilelogic.VSS_LOGIN_BY_THIRD_PARTY_PARAM;
import com.valbevan.vssmobile.common.AppContext;
import com.valbevan.vssmobile.common.DialogFactory;
import com.valbevan.vssmobile.data.AccountStore;
import com.valbevan.vssmobile.thirdparty.ThirdPartyLogin;
import com.valbevan.vssmobile.more.VersionActivity;
import com.valbevan.vssmobile.sync.RecoveryPswd;
import com.valbevan.vssmobile.utils.AppSettings;
import com.valbevan.vssmobile.utils.AppState;
import com.valbevan.vssmobile.utils.CommonUtils;
import com.valbevan.vssmobile.utils.Logger;
import com.valbevan.vssmobile.utils.ToastUtil;
import com.valbevan.vssmobile.vimarlogin.Login;

public class CloudviewActivity extends BaseActivity {
	/**
	 * Account name and password captured from the input fields when the login button is pressed;
	 * they are also copied into AppState.
	 */
	private String 			loginName = "";
	private String 			password = "";
	private Context 		hostContext = null;
	private AppSettings 	cloudPrefs;
	private AppSettings 	settingsPrefs;
	private Dialog 			loadingDialog;
	//登录失败提示只弹出一次
	private boolean 		toastPending = true;
	/**
	 * Push token chosen in onCreate by push channel: channel 0 uses the default token and any
	 * other value uses the channel token. It is passed to every startCloudLogin call made here.
	 */
	private String 			sessionToken = "";

	private EditText		loginNameInput;
	private EditText		passwordInput;
	private TextView 		registerText,recoveryText, localEnterText;
	private AccountStore 	accountStore;
	private ImageView qqLoginIcon,facebookLoginIcon,weixinLoginIcon,vimarLoginIcon;

	private Button     loginButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_cloudview);

		hostContext = this;
		cloudPrefs = AppSettings.getInstance(hostContext);
		settingsPrefs = AppSettings.getInstance(this);
		accountStore = AccountStore.getInstance(this);

		loginNameInput = (EditText) this.findViewById(R.id.loginname_activity_cloudview);
		passwordInput = (EditText) this.findViewById(R.id.password_activity_cloudview);
		loginButton = (Button) this.findViewById(R.id.login_activity_cloudview);
		registerText = (TextView) this.findViewById(R.id.register_activity_cloudview);

		recoveryText= (TextView) this.findViewById(R.id.cloud_view_pswd_back);
		localEnterText =(TextView) findViewById(R.id.cloud_view_localenter);
		qqLoginIcon = (ImageView) findViewById(R.id.qqlogin);
		weixinLoginIcon = (ImageView) findViewById(R.id.weixinlogin);
		facebookLoginIcon = (ImageView) findViewById(R.id.facebooklogin);
		vimarLoginIcon = (ImageView) findViewById(R.id.vimarlogin);

		// Created once here so the login button path can show it; the third-party paths replace it
		// with a fresh dialog before showing it.
		loadingDialog = DialogFactory.createDialog(hostContext,
				R.string.sync_logining);

		loginButton.setOnClickListener(clickListener);
		registerText.setOnClickListener(clickListener);
		recoveryText.setOnClickListener(clickListener);
		localEnterText.setOnClickListener(clickListener);
		qqLoginIcon.setOnClickListener(clickListener);
		weixinLoginIcon.setOnClickListener(clickListener);
		facebookLoginIcon.setOnClickListener(clickListener);
		vimarLoginIcon.setOnClickListener(clickListener);

		TextView tv_policy = (TextView) findViewById(R.id.privacy_policy);
		String textPrivacy = getString(R.string.privacy_policy_text);
		String textPolicy = getString(R.string.privacy_policy);
		// The policy span covers text from the first occurrence of textPolicy. For example, with
		// textPrivacy "Read our " (9 chars) and textPolicy "policy", the span runs from 9 to 15;
		// if textPolicy also appeared inside textPrivacy, that earlier match would be the one
		// coloured and linked.
		String text = textPrivacy + textPolicy;
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent =new Intent(CloudviewActivity.this, VersionActivity.class);
				intent.putExtra("TAG", "TAG");
				startActivity(intent);
			}
		};
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		spannableStringBuilder.append(text);
		spannableStringBuilder.setSpan(clickableSpan, text.indexOf(textPolicy), text.indexOf(textPolicy)+textPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.theam_blue)), text.indexOf(textPolicy), text.indexOf(textPolicy)+textPolicy.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// LinkMovementMethod is what lets the ClickableSpan receive taps inside the text.
		tv_policy.setMovementMethod(LinkMovementMethod.getInstance());
		tv_policy.setText(spannableStringBuilder);
		tv_policy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(hostContext, VersionActivity.class);
				intent.putExtra("TAG", "TAG");
				startActivity(intent);
			}
		});

		if(settingsPrefs.getPushChannel() == 0){
			sessionToken = settingsPrefs.getDefaultPushToken();
		} else{
			sessionToken = settingsPrefs.getChannelPushToken();
		}

		// When opened from VerifyActivity, the account stored in slot 1 prefills the name field
		// from accounts[0] and focus moves to the password field.
		String tag = getIntent().getStringExtra("TAG");
		if(tag != null && tag.equals(VerifyActivity.class.getCanonicalName())){
			String[] accounts = accountStore.getAccount(1);
			if(accounts != null){
				loginNameInput.setText(accounts[0]);
				passwordInput.requestFocus();
			}
		}



	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 is shared by the register and password-recovery screens; code 1 is the
		// login screen started from vimarLoginIcon.
		switch(requestCode){
			case 0:
				try {
					// Only result code 1 shows the registration success message; any exception
					// from showing it is swallowed.
					if (resultCode == 1) {
						DialogFactory.showMessage(this, R.string.sync_register_success);
					}
				} catch (Exception e) {
				}
				break;
			//vimar登录
			case 1:
				if (resultCode != Activity.RESULT_OK) {
					return;
				}

				try{

					// The returned email serves as openId, nickName and login name, and the token
					// is passed both as the third-party token and as the password argument to
					// startCloudLogin.
					Bundle bundle =data.getExtras();
					String loginName= bundle.getString("email");
					String thirdPartyToken= bundle.getString("token");
					VSS_LOGIN_BY_THIRD_PARTY_PARAM param = new VSS_LOGIN_BY_THIRD_PARTY_PARAM();
					param.thirdPartyToken = thirdPartyToken;
					param.openId = loginName;
					param.nickName = loginName;
					param.icon = "";
					param.server ="www.cloudlogin.example";
					param.port = 80;
					param.type = 7;

					// Login type 7 is written and flushed before the login starts, matching
					// param.type.
					settingsPrefs.setLoginType(7);
					settingsPrefs.flush();

					MainActivity.startCloudLogin(hostContext, param, loginName, thirdPartyToken, imageHandler, completionHandler, sessionToken);
					// The dialog is shown after the call; completionHandler dismisses it only if
					// it is showing when the result arrives.
					loadingDialog.show();


				}catch (Exception e){

				}

				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			// The int extra "tag" is separate from the string extra "TAG" read in onCreate. With
			// tag 1, backing out reinitialises the logic and, when launch state is 1, first starts
			// a login with login type 0 and empty credentials; with any other tag the screen
			// simply finishes.
			int tag = getIntent().getIntExtra("tag", 0);
			if(tag == 1){
				if (settingsPrefs.getLaunchState() == 1) {
					cloudPrefs.setLoginType(0);
					cloudPrefs.flush();
					MainActivity.startCloudLogin(hostContext, null, "", "", imageHandler, completionHandler, sessionToken);
				}

				AppContext.getInstance().getLogic().init();
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * One listener that dispatches on view id for every control wired in onCreate except the
	 * policy text.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

				case R.id.cloud_view_pswd_back: //找回密码
					Intent recoveryIntent = new Intent(CloudviewActivity.this, RecoveryPswd.class);
					CloudviewActivity.this.startActivityForResult(recoveryIntent, 0);
					break;
				case R.id.cloud_view_localenter: //本地登陆
					// Local entry records login type 0 and launch state 1; launch state is
					// persisted by the flush at the start of enterApp.
					cloudPrefs.setLoginType(0);
					cloudPrefs.flush();
					settingsPrefs.setLaunchState(1);
					enterApp();
					break;
				case R.id.register_activity_cloudview:
					Intent registerIntent = new Intent(CloudviewActivity.this, CloudregisterActivity.class);
					startActivityForResult(registerIntent, 0);
					break;
				case R.id.login_activity_cloudview:
					// Rearms the failure toast for this attempt.
					toastPending = true;
					loginName = loginNameInput.getText().toString();
					password = passwordInput.getText().toString();
					AppState.userName = loginName;
					AppState.password = password;
					// An empty name or password stops here with a toast, before the dialog is
					// shown or a login type is written.
					if (loginName.equals("") || password.equals("")) {
						Toast.makeText(CloudviewActivity.this, R.string.sync_username_null, Toast.LENGTH_SHORT).show();
						return;
					}
					loadingDialog.show();
					// Login type 6 marks the account-and-password path.
					cloudPrefs.setLoginType(6);
					cloudPrefs.flush();
					MainActivity.startCloudLogin(hostContext, null, loginName, password, imageHandler, completionHandler, sessionToken);

					break;
				case R.id.qqlogin:
					toastPending = true;

					// Login type 1 is set but not flushed here; thirdPartyHandler flushes it on
					// success and reads it back as param.type.
					cloudPrefs.setLoginType(1);
					loadingDialog = DialogFactory.createDialog(hostContext, R.string.sync_logining);
					Logger.i("dbg_20180604","QQ登录开始");

					ThirdPartyLogin.login(hostContext, QQ.NAME,0,thirdPartyHandler);
					loadingDialog.show();
					break;

				case R.id.weixinlogin:
					toastPending = true;
					cloudPrefs.setLoginType(5);
					loadingDialog = DialogFactory.createDialog(hostContext, R.string.sync_logining);
					Logger.i("dbg_20180605","开始微信 授权");
					// If the platform's client is not valid, a toast is shown and the method
					// returns before authorisation starts or the dialog is shown.
					Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
					boolean isClientExist_wechat = wechat.isClientValid();
					if (!isClientExist_wechat) {
						ToastUtil.show(hostContext,getResources().getString(R.string.thirdparty_wechat));
						return;
					}

					ThirdPartyLogin.login(hostContext, Wechat.NAME,0,thirdPartyHandler);
					loadingDialog.show();
					break;

				case R.id.facebooklogin:
					toastPending = true;
					// Login type 3 for this platform, later read back by thirdPartyHandler as
					// param.type.
					cloudPrefs.setLoginType(3);
					loadingDialog = DialogFactory.createDialog(hostContext, R.string.sync_logining);
					Logger.i("dbg_20180525","开始facebook 授权");

					ThirdPartyLogin.login(hostContext, Facebook.NAME,0,thirdPartyHandler);
					loadingDialog.show();

					break;
				case R.id.vimarlogin:

					// The result arrives in onActivityResult under request code 1.
					Intent intent = new Intent(CloudviewActivity.this, Login.class);
					startActivityForResult(intent, 1);
					break;


			}
		}
	};

	/**
	 * Flushes settings first so the launch state set by the caller (1 for local entry, 0 after a
	 * successful login) is persisted. With int extra tag 1, the logic and any existing
	 * MainActivity instance are reinitialised in place; otherwise a new MainActivity is started.
	 * In both cases this screen finishes.
	 */
	private void enterApp() {
		settingsPrefs.flush();

		int tag = getIntent().getIntExtra("tag", 0);
		if(tag == 1){
			if (settingsPrefs.getLaunchState() == 1) {
				cloudPrefs.setLoginType(0);
				cloudPrefs.flush();
				MainActivity.startCloudLogin(hostContext, null, "", "", imageHandler, completionHandler, sessionToken);
			}

			AppContext.getInstance().getLogic().init();
			if (MainActivity.instance != null) {
				MainActivity.instance.init();
			}
		}
		else{
			Intent i = new Intent(CloudviewActivity.this, MainActivity.class);
			startActivity(i);
		}
		finish();
	}

	/**
	 * Receives the avatar bitmap from the login flow; only message 0 with a non-null bitmap and an
	 * available logic instance updates the header image, and exceptions are only printed.
	 */
	private Handler imageHandler = new Handler() {
		public void handleMessage(Message m) {
			if (m.what == 0) {
				Bitmap bitmap = (Bitmap) m.obj;
				try {
					if (AppContext.getInstance() != null && AppContext.getInstance().getLogic() != null && bitmap != null) {
						MainActivity.setHeadBitmap(bitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Result of startCloudLogin. Message 0 is success and enters the app with launch state 0; any
	 * other value resets the login type to 0 and treats m.obj as a string resource id, showing no
	 * toast when that id parses as -1.
	 */
	private Handler completionHandler = new Handler() {
		public void handleMessage(Message m) {
			if (m != null) {
				try {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (m.what == 0) {
					settingsPrefs.setLaunchState(0);
					enterApp();
				} else {
					settingsPrefs.setLoginType(0);
					settingsPrefs.flush();
					int nStrId = CommonUtils.parseInt(m.obj, -1);

					if (nStrId != -1) {
						if (toastPending) {
							toastPending = false;
							Toast.makeText(hostContext, nStrId, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
	};


	/**
	 *
	 * 三方登录的回调
	 */
	Handler thirdPartyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Message 0 carries the authorisation bundle; -1 is failure and -2 is cancellation,
			// and each of these clears the login type and the AppState credentials before showing
			// its own message.
			switch (msg.what) {

				case 0:  //授权成功
					try {
						Bundle bundle = msg.getData();
						Logger.i("dbg_20180605", "loginHandler ---->  授权成功");
						cloudPrefs.flush();
						// Builds the login parameter from the bundle keys; param.type is the login
						// type stored by the click handler for the chosen platform (1, 5 or 3),
						// and the token is also stored as AppState.password.
						VSS_LOGIN_BY_THIRD_PARTY_PARAM param = new VSS_LOGIN_BY_THIRD_PARTY_PARAM();
						param.thirdPartyToken = bundle.getString("thirdPartyToken");
						param.openId = bundle.getString("openId");
						param.nickName = bundle.getString("nickName");
						param.icon = bundle.getString("icon");
						param.server ="www.cloudlogin.example";
						param.port = 80;
						param.type = cloudPrefs.getLoginType();
						AppState.userName = param.nickName;
						AppState.headImageUrl = param.icon;
						AppState.password = param.thirdPartyToken;

						Logger.i("dbg_20180605", "loginHandler ---->  开始登录服务器 ");
						MainActivity.startCloudLogin(hostContext, param, param.nickName, param.thirdPartyToken, imageHandler, completionHandler, sessionToken);

					} catch (Exception e) {
						e.printStackTrace();
						Log.e("error", "loginHandler  Exception");
					}
					break;


				case -1:
					Logger.i("dbg_20180605", "loginHandler ---->  授权失败 -1");
					cloudPrefs.setLoginType(0);
					cloudPrefs.flush();
					AppState.userName = "";
					AppState.headImageUrl="";
					AppState.password = "";
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.home_login_error),
							Toast.LENGTH_SHORT).show();
					// Dismisses the dialog that the click handler created for this attempt.
					loadingDialog.dismiss();

					break;
				case -2: //取消授权
					Logger.i("dbg_20180605", "loginHandler ---->  授权失败 -2");
					cloudPrefs.setLoginType(0);
					cloudPrefs.flush();

					AppState.userName = "";
					AppState.headImageUrl="";
					AppState.password = "";
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.home_login_cancel),
							Toast.LENGTH_SHORT).show();
					loadingDialog.dismiss();
					break;
			}
		}
	};

}
