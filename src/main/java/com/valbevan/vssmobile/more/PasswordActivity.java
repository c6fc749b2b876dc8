/*
 * Four-digit PIN screen that sets, changes or turns off the stored app password, using a mode
 * taken from the "psdSwitch" extra. Digit taps fill four boxes left to right, and a change to the
 * fourth box makes the listener join the digits and act on the current type. The type works as a
 * state machine: modify goes verify, then set, then confirm; on goes set, then confirm; off uses
 * close alone. A successful confirm or close writes AppSettings and finishes. finish() always
 * saves resultState into the AlarmSettings loaded at start and clears the app session.
 */
package com.valbevan.vssmobile.more;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valbevan.vssmobile.BaseActivity;
import com.valbevan.vssmobile.R;
import com.valbevan.vssmobile.common.AppContext;
import com.valbevan.vssmobile.common.PasswordTextView;
import com.valbevan.vssmobile.data.AlarmConfigStore;
import com.valbevan.vssmobile.model.AlarmSettings;
import com.valbevan.vssmobile.utils.AppSettings;
import com.valbevan.vssmobile.view.DeviceUINavigationBar;

public class PasswordActivity extends BaseActivity implements View.OnClickListener{
	private DeviceUINavigationBar navigationBar;
	private LinearLayout contentLayout;
	private AppSettings preferences;
	private TextView number0View,number1View,number2View,number3View,number4View,number5View,number6View,number7View,number8View,number9View;
	private ImageView deleteIcon;
	/**
	 * Digit from the last key tap; -1 means the tap added no digit.
	 */
	private int number = -1;
	/**
	 * First entry of a new password, kept while type is confirmPasswordType.
	 */
	private String firstEntry = "";
	private String enteredPassword;
	/**
	 * Current step, one of the four constants below; it stays 0 if no mode matches, and then
	 * complete entries are ignored.
	 */
	private int type;
	private final int setPasswordType = 1;
	private final int confirmPasswordType = 2;
	private final int verifyPasswordType = 3;
	private final int closePasswordType = 4;
	private String switchMode;
	private TextView infoText;
	private PasswordTextView pwdBox1, pwdBox2, pwdBox3, pwdBox4;
	AlarmSettings passwordState = null;
	/**
	 * Password-on state written back in finish(); it starts from the stored value, becomes 1 after
	 * a set and 0 after a close.
	 */
	int resultState;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar
        
        setContentView(R.layout.activity_password);        
        preferences = AppSettings.getInstance(this);
        switchMode = getIntent().getStringExtra("psdSwitch");
        // 进入页面先获取状态
        passwordState = AlarmConfigStore.load();
        resultState = passwordState.getState();
        
        initViews();
        setupPasswordListener();
        
        // Needs the "psdSwitch" extra; a value other than "on", "off" or "modify" leaves type at
        // 0.
        if(switchMode.equals("on")){
        	showSetPasswordMode();
        }else if(switchMode.equals("off")){
        	showClosePasswordMode();
        }else if(switchMode.equals("modify")){
        	showModifyPasswordMode();
        }
    }
    
    private void showSetPasswordMode() {
    	// type for set password
		type = setPasswordType;
		navigationBar.getTv_title().setText(R.string.set_password);
		infoText.setText(R.string.please_input_pwd);
		
	}
    
    private void showClosePasswordMode() {
    	// type for close password
		type = closePasswordType;
		navigationBar.getTv_title().setText(R.string.close_password);
		infoText.setText(R.string.please_input_pwd);
	}

    
    private void showModifyPasswordMode() {
		// type for verifying the old password
		type = verifyPasswordType;
		infoText.setText(R.string.please_input_old_pwd);
		navigationBar.getTv_title().setText(R.string.modify_password);
	}

	private void initViews() {
    	navigationBar = (DeviceUINavigationBar) this.findViewById(R.id.navigation02_password);
    	contentLayout = (LinearLayout) this.findViewById(R.id.layout02_activity_password);
	    navigationBar.getBtn_left().setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	finish();
	        }
	    });
	    number0View = (TextView) this.findViewById(R.id.number_0);
	    number1View = (TextView) this.findViewById(R.id.number_1);
	    number2View = (TextView) this.findViewById(R.id.number_2);
	    number3View = (TextView) this.findViewById(R.id.number_3);
	    number4View = (TextView) this.findViewById(R.id.number_4);
	    number5View = (TextView) this.findViewById(R.id.number_5);
	    number6View = (TextView) this.findViewById(R.id.number_6);
	    number7View = (TextView) this.findViewById(R.id.number_7);
	    number8View = (TextView) this.findViewById(R.id.number_8);
	    number9View = (TextView) this.findViewById(R.id.number_9);	    

	    pwdBox1 = (PasswordTextView) this.findViewById(R.id.et_pwd1);
	    pwdBox2 = (PasswordTextView) this.findViewById(R.id.et_pwd2);
	    pwdBox3 = (PasswordTextView) this.findViewById(R.id.et_pwd3);
	    pwdBox4 = (PasswordTextView) this.findViewById(R.id.et_pwd4);
	    
	    infoText = (TextView) this.findViewById(R.id.tv_info);
	    deleteIcon = (ImageView) this.findViewById(R.id.tv_delete_activity_password);
        
        
        number0View.setOnClickListener(this);
        number1View.setOnClickListener(this);
        number2View.setOnClickListener(this);
        number3View.setOnClickListener(this);
        number4View.setOnClickListener(this);
        number5View.setOnClickListener(this);
        number6View.setOnClickListener(this);
        number7View.setOnClickListener(this);
        number8View.setOnClickListener(this);
        number9View.setOnClickListener(this);
        
        
        deleteIcon.setOnClickListener(this);
	    
    }
    
    private void setupPasswordListener() {
    	// Only the fourth box is watched because setText fills it last, so a change there means a
    	// full entry.
    	pwdBox4.setOnTextChangedListener(new PasswordTextView.OnTextChangedListener() {
    		@Override
            public void onTextChanged(String text) {
    			enteredPassword = pwdBox1.getTextContent() + pwdBox2.getTextContent() + pwdBox3.getTextContent() + pwdBox4.getTextContent();
    			if(type == setPasswordType) { //set password
					// While a password is already enabled, as in the modify flow, a new entry
					// equal to the stored one is rejected and the user stays in set mode.
					if(preferences.isPasswordEnabled()) {
						if(enteredPassword.equals(preferences.getPassword())) {
							showToast(getResources().getString(R.string.please_input_new_pwd_again));
							clearText();
						}
						else {
							infoText.setText(R.string.please_input_pwd_again);
							type = confirmPasswordType;
							firstEntry = enteredPassword;
							clearText();
						}
					}
					else {
						infoText.setText(R.string.please_input_pwd_again);
						type = confirmPasswordType;
						firstEntry = enteredPassword;
						clearText();
					}
				}
				else if(type == confirmPasswordType) { //confirm password
					// A match saves and enables the password; a mismatch, e.g. 1234 then 1243,
					// drops firstEntry and returns to set mode so both entries are typed again.
					if(enteredPassword.equals(firstEntry)) {
						preferences.setPassword(enteredPassword);
						preferences.setPasswordEnabled(true);
						preferences.flush();
						clearText();
						Toast.makeText(PasswordActivity.this, R.string.set_psd_success, Toast.LENGTH_SHORT).show();
						resultState = 1;
						setResult(RESULT_OK);
						finish();
					}
					else {
						firstEntry = "";
						type = setPasswordType;
						infoText.setText(R.string.please_input_pwd);
						showToast(getString(R.string.not_equals));
						clearText();
					}
				}
				else if(type == verifyPasswordType) { //confirm old password
					// A correct old password moves to set mode for the new one; a wrong one only
					// clears the boxes, so the user can retry without limit.
					if(enteredPassword.equals(preferences.getPassword())) {
						type = setPasswordType;
						infoText.setText(R.string.please_input_new_pwd);
						clearText();
					}
					else {
						showToast(getResources().getString(R.string.password_error));
						clearText();
					}
				}
				else if(type == closePasswordType) { //close password
					// Turning off needs the current password; the stored password is then emptied
					// and disabled.
					if(enteredPassword.equals(preferences.getPassword())) {
						contentLayout.setVisibility(View.GONE);
						preferences.setPassword("");
						preferences.setPasswordEnabled(false);
						preferences.flush();
						clearText();
						resultState = 0;
						setResult(RESULT_OK);
						finish();
					}
					else {
						showToast(getResources().getString(R.string.password_error));
						clearText();
					}
				}
            }
        });
    }
    
	/**
	 * Puts the digit in the first empty box; when all four are full, the digit is dropped.
	 */
	private void setText(String text) {
		if(TextUtils.isEmpty(pwdBox1.getTextContent()))
			pwdBox1.setTextContent(text);
		else if(TextUtils.isEmpty(pwdBox2.getTextContent()))
			pwdBox2.setTextContent(text);
		else if(TextUtils.isEmpty(pwdBox3.getTextContent()))
			pwdBox3.setTextContent(text);
		else if(TextUtils.isEmpty(pwdBox4.getTextContent()))
			pwdBox4.setTextContent(text);
	}
	
	private void clearText() {
		pwdBox1.setTextContent("");
		pwdBox2.setTextContent("");
		pwdBox3.setTextContent("");
		pwdBox4.setTextContent("");
	}
	
	/**
	 * Clears the right-most filled box; does nothing when all are empty.
	 */
	private void deleteLastDigit() {
		if(!TextUtils.isEmpty(pwdBox4.getTextContent()))
			pwdBox4.setTextContent("");
		else if(!TextUtils.isEmpty(pwdBox3.getTextContent()))
			pwdBox3.setTextContent("");
		else if(!TextUtils.isEmpty(pwdBox2.getTextContent()))
			pwdBox2.setTextContent("");
		else if(!TextUtils.isEmpty(pwdBox1.getTextContent()))
			pwdBox1.setTextContent("");
	}
	
	private View.OnClickListener deleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            if (v.getId() == R.id.tv_delete_activity_password) {
				deleteLastDigit();				
			}
		}
	};
	 
    private void showToast(String text) {
    	Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

	@Override
    public void onClick(View v) {
		int viewId = v.getId();
		// Delete sets number to -1 so the check below adds no digit.
		if (viewId == R.id.tv_delete_activity_password) {
			number = -1;
			deleteLastDigit();
		} else {
			switch (viewId) {
				case R.id.number_0:
					number = 0;
					break;
				case R.id.number_1:
					number = 1;
					break;
				case R.id.number_2:
					number = 2;
					break;
				case R.id.number_3:
					number = 3;
					break;
				case R.id.number_4:
					number = 4;
					break;
				case R.id.number_5:
					number = 5;
					break;
				case R.id.number_6:
					number = 6;
					break;
				case R.id.number_7:
					number = 7;
					break;
				case R.id.number_8:
					number = 8;
					break;
				case R.id.number_9:
					number = 9;
					break;
			}
		}

		// The digit is added as a one-character string, e.g. 7 becomes "7".
		if(number != -1) {
			setText(""+number);
		}
	}

	/**
	 * Runs on every exit, including the back button, so the state loaded at start is saved even
	 * when nothing changed.
	 */
	@Override
	public void finish() {
		super.finish();
		passwordState.setState(resultState);
		AlarmConfigStore.save(passwordState);
		AppContext.getInstance().getAppState().clearSession();
	}
	

}
