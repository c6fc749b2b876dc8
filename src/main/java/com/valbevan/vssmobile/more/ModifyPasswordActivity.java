/*
 * Lets a signed-in user change the account password on the server and then signs in again with the
 * new one. The button listener checks the three inputs, then a background thread calls
 * NetworkApi.changePassword and posts the JSON "state" value to changeHandler on the UI thread,
 * posting 1 if the reply cannot be parsed. On state 0, changeHandler clears AppState.token and
 * starts a cloud login whose outcome goes to resultHandler. resultHandler saves the account with
 * the new password and closes the screen. Any other state dismisses the progress dialog and shows
 * a matching message.
 */
package com.valbevan.vssmobile.more;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valbevan.vssmobile.BaseActivity;
import com.valbevan.vssmobile.MainActivity;
import com.valbevan.vssmobile.R;
import com.valbevan.vssmobile.common.DialogFactory;
import com.valbevan.vssmobile.data.AccountStore;
import com.valbevan.vssmobile.http.NetworkApi;
import com.valbevan.vssmobile.utils.AppSettings;
import com.valbevan.vssmobile.utils.AppState;
import com.valbevan.vssmobile.utils.CommonUtils;
import com.valbevan.vssmobile.view.DeviceUINavigationBar;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity{
	private AppSettings preferences;
	public static ModifyPasswordActivity instance;

	private EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
    private String oldPassword="", confirmPassword;
    /**
     * Holds the new password read at submit time; the worker thread, changeHandler and
     * resultHandler all read it later, so it must not change between submit and the login result.
     */
    private static String password="";
    private Button modifyButton;
    private AccountStore userStore;
    private DeviceUINavigationBar navigationBar;
	private Dialog progressDialog;
	/**
	 * Push token passed to the re-login; onCreate picks it from the current push channel.
	 */
	private String sessionToken;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar
        setContentView(R.layout.activity_modifypassword);
        
        preferences = AppSettings.getInstance(this);
        userStore = AccountStore.getInstance(this);
        
        
        navigationBar = (DeviceUINavigationBar) this.findViewById(R.id.navigation_activity_modifypassword);
        oldPasswordInput = (EditText) this.findViewById(R.id.edittext_oldpassword_activity_modifypassword);
        newPasswordInput = (EditText) this.findViewById(R.id.edittext_password_activity_modifypassword);
        confirmPasswordInput = (EditText) this.findViewById(R.id.edittext_confirm_password_activity_modifypassword);
        modifyButton = (Button) this.findViewById(R.id.modify_activity_modifypassword);
		progressDialog = DialogFactory.createDialog(this, R.string.modify_password);
        
        navigationBar.getBtn_left().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        
        modifyButton.setOnClickListener(clickListener);
        // An extra "tag" of 1 shows the logout-success toast; a missing extra reads as 0 and shows
        // nothing.
        int tag = getIntent().getIntExtra("tag", 0);
        if(tag == 1){
			Toast.makeText(ModifyPasswordActivity.this, getResources().getString(R.string.sync_logout_success), Toast.LENGTH_SHORT).show();
        }
        // Channel 0 uses the default push token; any other channel value uses the channel token.
        if(preferences.getPushChannel() == 0){
        	sessionToken = preferences.getDefaultPushToken();
        }else{
        	sessionToken = preferences.getChannelPushToken();
        }
    }

	
    @Override protected void onDestroy() {
    	super.onDestroy();
    	instance = null;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	instance = null;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.modify_activity_modifypassword) {
                oldPassword = oldPasswordInput.getText().toString();
                password = newPasswordInput.getText().toString();
                confirmPassword = confirmPasswordInput.getText().toString();
                // Checks run in order old, new, confirm, and only the first empty field is
                // reported; e.g. old "a", new "", confirm "" shows only the new-password prompt.
                if(oldPassword.equals("")){
					Toast.makeText(ModifyPasswordActivity.this, getResources().getString(R.string.please_input_old_pwd), Toast.LENGTH_SHORT).show();
					return ;
                }else if(password.equals("")){
					Toast.makeText(ModifyPasswordActivity.this, getResources().getString(R.string.please_input_new_pwd), Toast.LENGTH_SHORT).show();
					return ;
				}else if(confirmPassword.equals("")){
					Toast.makeText(ModifyPasswordActivity.this, getResources().getString(R.string.sync_confirm_password_null), Toast.LENGTH_SHORT).show();
					return ;
				}else if(password.equals(confirmPassword)){
					progressDialog.show();
					// The request runs off the UI thread, and its result reaches the UI only
					// through changeHandler.
					new Thread() {
				        public void run() {
				            String result = NetworkApi.changePassword(AppState.token, oldPassword, password);
				            try {
								JSONObject root = new JSONObject(result);
								int state = root.getInt("state");
								// changeHandler switches on msg.what, so the server state selects
								// the branch there.
								CommonUtils.sendMessage(changeHandler, state);
							} catch (JSONException e) {
								e.printStackTrace();
								// A reply that is not valid JSON, or has no integer "state", is
								// sent as 1, which lands in changeHandler's default unknown-error
								// branch.
								CommonUtils.sendMessage(changeHandler, 1);
							}           
				        }
				    }.start();								
				}else{
					Toast.makeText(ModifyPasswordActivity.this, getResources().getString(R.string.sync_password_donot_match), Toast.LENGTH_SHORT).show();
					return ;
				}			
			}
		}
    };
    
    private Handler tokenHandler = new Handler(){
    	
        public void handleMessage(Message msg){
        	if(msg.what == 0){
				userStore.saveAccount(AppState.userName, password);
        		AppState.token = (String) msg.obj;
		        preferences.setPushChannel(0);
				preferences.flush();
				finish();
			}
        }
    };
    
    /**
     * Receives the re-login outcome; the progress dialog stays open from submit until what is 0
     * here.
     */
    private Handler resultHandler = new Handler(){
    	
        public void handleMessage(Message msg){
        	if(msg != null){
	    		if(msg.what == 0){
	    			if((progressDialog != null) && (progressDialog.isShowing())){
			    		progressDialog.dismiss();
	    			}
					Toast.makeText(ModifyPasswordActivity.this, getResources().getString(R.string.psd_success), Toast.LENGTH_SHORT).show();
					userStore.saveAccount(AppState.userName, password);
					finish();
	    		}
	    		// Separately from the success branch, a message object that parses to an int other
	    		// than -1 is shown as a string resource id; -1 means nothing extra is shown.
	    		int r_id = CommonUtils.parseInt(msg.obj, -1);
	    		if(r_id != -1){
	    			Toast.makeText(ModifyPasswordActivity.this, r_id, Toast.LENGTH_SHORT).show();
	    		}
        	}
    	}
    };
    private Handler changeHandler = new Handler(){
        public void handleMessage(Message msg){
        	// Maps the server state to a result: 0 means the change succeeded and triggers
        	// re-login, and each negative code dismisses the dialog with its own message.
        	switch(msg.what){
		        case 0 :
		        	// The old token is cleared before the new login, so no request in between can
		        	// use it.
		        	AppState.token = "";
		        	MainActivity.startCloudLogin(ModifyPasswordActivity.this, null,
	    					AppState.userName,  password, null, resultHandler, sessionToken);

					break;		        	
		        case -5:
		        	progressDialog.dismiss();
		        	Toast.makeText(ModifyPasswordActivity.this, getResources().getString(R.string.psd_no_change), Toast.LENGTH_SHORT).show();
		        	break;
		        case -4 :
		        	progressDialog.dismiss();
					Toast.makeText(ModifyPasswordActivity.this, getResources().getString(R.string.old_psd_error), Toast.LENGTH_SHORT).show();
		        	break;
		        case -3:
		        	progressDialog.dismiss();
		        	Toast.makeText(ModifyPasswordActivity.this, getResources().getString(R.string.not_user), Toast.LENGTH_SHORT).show();
		        	break;
		        // -2 and -3 show the same not-user message.
		        case -2:
		        	progressDialog.dismiss();
		        	Toast.makeText(ModifyPasswordActivity.this, getResources().getString(R.string.not_user), Toast.LENGTH_SHORT).show();
		        	break;
		        case -1:
		        	progressDialog.dismiss();
					Toast.makeText(ModifyPasswordActivity.this, getResources().getString(R.string.network_error_server), Toast.LENGTH_SHORT).show();
		        	break;
		        // Covers 1 from a parse failure and any state not listed above.
		        default:
		        	progressDialog.dismiss();
		        	Toast.makeText(ModifyPasswordActivity.this, getResources().getString(R.string.sync_unknown_error), Toast.LENGTH_SHORT).show();
        	}
        	// All three fields are cleared after every state, success included.
        	oldPasswordInput.setText("");
        	newPasswordInput.setText("");
        	confirmPasswordInput.setText("");
    	}
    };
}
