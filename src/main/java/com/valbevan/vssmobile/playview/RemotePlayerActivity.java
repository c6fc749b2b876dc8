/*
 * A remote screen that shows only its title and fixed text.
 */
package com.valbevan.vssmobile.playview;

import com.valbevan.vssmobile.R;

public class RemotePlayerActivity extends PlainScreen {
	public RemotePlayerActivity() {
		super(R.string.remote_title);
	}
}
