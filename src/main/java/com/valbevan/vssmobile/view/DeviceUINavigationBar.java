/*
 * A horizontal top bar built wholly in code from the navTitle and rightText layout attributes: a
 * back button, a centered title and a right button. Screens reach the three children through the
 * getters to attach click handlers or change text.
 */
package com.valbevan.vssmobile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbevan.vssmobile.R;

/** A screen's top bar: back button (tag 1), title, right button (tag 2, shown when the layout gives it a text). */
public class DeviceUINavigationBar extends LinearLayout {
	private final Button btnLeft, btnRight;
	private final TextView tvTitle;

	public DeviceUINavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Both attributes are read before recycle, since the TypedArray may not be used after it.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DeviceUINavigationBar);
		String title = a.getString(R.styleable.DeviceUINavigationBar_navTitle);
		String rightText = a.getString(R.styleable.DeviceUINavigationBar_rightText);
		a.recycle();

		btnLeft = new Button(context);
		btnLeft.setText(R.string.back);
		// Tags 1 and 2 let one click listener tell the left and right buttons apart.
		btnLeft.setTag(1);
		tvTitle = new TextView(context);
		tvTitle.setText(title);
		tvTitle.setGravity(Gravity.CENTER);
		btnRight = new Button(context);
		btnRight.setText(rightText);
		btnRight.setTag(2);
		// INVISIBLE, not GONE, so the right button keeps its layout space when no rightText is
		// set.
		btnRight.setVisibility(rightText == null ? View.INVISIBLE : View.VISIBLE);

		addView(btnLeft, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Zero width with weight 1 gives the title all the width the buttons leave.
		addView(tvTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(btnRight, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public Button getBtn_left() {
		return btnLeft;
	}

	public Button getBtn_right() {
		return btnRight;
	}

	public TextView getTv_title() {
		return tvTitle;
	}
}
