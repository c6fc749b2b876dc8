/*
 * A replay screen that shows only its title and fixed text.
 */
package com.valbevan.vssmobile.playview;

import com.valbevan.vssmobile.R;

public class BackPlayerActivity extends PlainScreen {
	public BackPlayerActivity() {
		super(R.string.replay_title);
	}
}
