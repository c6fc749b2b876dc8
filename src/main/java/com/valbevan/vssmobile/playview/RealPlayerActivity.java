/*
 * A preview screen that shows only its title and fixed text.
 */
package com.valbevan.vssmobile.playview;

import com.valbevan.vssmobile.R;

public class RealPlayerActivity extends PlainScreen {
	public RealPlayerActivity() {
		super(R.string.preview_title);
	}
}
