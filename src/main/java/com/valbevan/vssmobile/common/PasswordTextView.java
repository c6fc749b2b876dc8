package com.valbevan.vssmobile.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** One PIN box: holds a digit and shows a dot when filled. */
public class PasswordTextView extends TextView {
	private String content = "";
	private OnTextChangedListener listener;

	public interface OnTextChangedListener {
		void onTextChanged(String text);
	}

	public PasswordTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getTextContent() {
		return content;
	}

	/** The listener is told only when a digit is set, never when the box is cleared. */
	public void setTextContent(String text) {
		content = text;
		setText(text.isEmpty() ? "" : "\u25CF");
		if (!text.isEmpty() && listener != null) {
			listener.onTextChanged(text);
		}
	}

	public void setOnTextChangedListener(OnTextChangedListener listener) {
		this.listener = listener;
	}
}
