/*
 * Consent screen for the privacy policy that the user must answer before going on. The body text
 * has a blue clickable phrase that opens VersionActivity. Agree sets the privacy-accepted flag and
 * closes the screen. Disagree opens a dialog that lets the user think again or exit the whole app.
 * The back key is swallowed, so only these buttons leave the screen.
 */
package com.valbevan.vssmobile.more;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valbevan.vssmobile.BaseActivity;
import com.valbevan.vssmobile.R;
import com.valbevan.vssmobile.VSSApplication;
import com.valbevan.vssmobile.utils.AppSettings;

public class PrivacyPolicyActivity extends BaseActivity implements View.OnClickListener {
	
	private Button agreeButton, disagreeButton;
	private AppSettings preferences;
	private AlertDialog disagreeDialog;
	private int screenWidth,screenHeight;
	private Context m_context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate and setContentView; the window feature must be requested
		// before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_privacypolicy_layout);
		preferences = AppSettings.getInstance(this);
		m_context=this;
		setupPolicyText();
		
		bindClickListeners();
		
		init();
	}
	private void setupPolicyText() {
		agreeButton = (Button) this.findViewById(R.id.agree);
		disagreeButton = (Button) this.findViewById(R.id.disagree);
		TextView view = (TextView) findViewById(R.id.privacy_policy_content1);
		String text1 = this.getString(R.string.privacy_policy_content1);
		// The spaces set the link apart from the surrounding text and are part of the tinted,
		// clickable span.
		String text2 = " "+this.getString(R.string.privacy_policy)+" ";
		String text3 = this.getString(R.string.privacy_policy_content2);
		String totalStr = text1 + text2 + text3;

		SpannableStringBuilder textSpannableStr = new SpannableStringBuilder();
		textSpannableStr.append(totalStr);
		ClickableSpan clickableSpan = new ClickableSpan() {
			public void onClick(View view) {
				Intent intent = new Intent(m_context, VersionActivity.class);
				intent.putExtra("TAG", "TAG");
				PrivacyPolicyActivity.this.startActivity(intent);
			}
		};
		// indexOf finds the first match, e.g. a 20-character text1 and 16-character text2 give a
		// span from 20 to 36; if text1 held the same phrase, the span would land there instead.
		int start = totalStr.indexOf(text2);
		int end = start + text2.length();
		textSpannableStr.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		textSpannableStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bg_blue)), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Without LinkMovementMethod the ClickableSpan would not react to taps.
		view.setMovementMethod(LinkMovementMethod.getInstance());
		view.setText(textSpannableStr);

	}
	
	private void bindClickListeners() {
		agreeButton.setOnClickListener(this);
		disagreeButton.setOnClickListener(this);
	}
	/**
	 * Stores the screen size in pixels that showDisagreeDialog uses to size its window; onCreate
	 * calls it before either button can be tapped.
	 */
	@SuppressWarnings("deprecation")
	private void init(){
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth=display.getWidth();
		screenHeight=display.getHeight();
	}
	
	private void showDisagreeDialog() {
		// The dialog is built once and reused on later taps; Builder.show() creates and shows it
		// before its window content is replaced.
		if (disagreeDialog == null) {
			disagreeDialog = new AlertDialog.Builder(m_context).show();
			Window window = disagreeDialog.getWindow();
			if (window != null) {
				View view = View.inflate(m_context,
						R.layout.privacy_policy_disagree_layout, null);     
				window.setContentView(view);
				view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				WindowManager.LayoutParams params = window.getAttributes();
				// 80% of the width and 40% of the height, e.g. a 1080x1920 screen gives 864x768.
				params.width=(int)(screenWidth*0.8);
				params.height=(int)(screenHeight*0.4);               
				window.setAttributes(params);
				window.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_corner_pushset));
				
				((TextView) view.findViewById(R.id.think_again))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							disagreeDialog.dismiss();
						}
					});
				
				((TextView) view.findViewById(R.id.disagree_exit))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							disagreeDialog.dismiss();
							// Declining ends the app through the application object instead of
							// just closing this screen.
							VSSApplication.getInstance().exit();
						}
					});
			}
		    disagreeDialog.setCanceledOnTouchOutside(false); 
		    disagreeDialog.setCancelable(false); // stop the dialog being dismissed automatically
		}
	    disagreeDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so it cannot skip the consent choice.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.agree:
			// agree privacy policy
			preferences.setPrivacyAccepted(true);
			finish();
			break;
		case R.id.disagree:
			showDisagreeDialog();
			break;
		}
		
	}

}
