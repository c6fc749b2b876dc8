/*
 * Builds dialogs from the remind_dialog layout, with the given string resource set as the text.
 * createDialog returns a dialog that fills its window and that Back cannot dismiss, so the caller
 * must dismiss it. showMessage turns cancelling back on, including a touch outside, and shows the
 * dialog at once.
 */
package com.valbevan.vssmobile.common;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbevan.vssmobile.R;

public class DialogFactory {
	/** A modal dialog showing the message. */
	public static Dialog createDialog(Context context, int resId) {
		View v = LayoutInflater.from(context).inflate(R.layout.remind_dialog, null);
		((TextView) v.findViewById(R.id.text_remind_dialog)).setText(resId);
		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		// With this set, Back does not dismiss the dialog; it stays until code dismisses it.
		dialog.setCancelable(false);
		dialog.setContentView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		return dialog;
	}

	/** Shows the message until it is touched. */
	public static void showMessage(Context context, int resId) {
		Dialog dialog = createDialog(context, resId);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
}
