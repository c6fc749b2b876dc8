/*
 * An album screen that shows only its title and PlainScreen's fixed text.
 */
package com.valbevan.vssmobile.media;

import com.valbevan.vssmobile.R;
import com.valbevan.vssmobile.playview.PlainScreen;

public class LocalAlbumActivity extends PlainScreen {
	public LocalAlbumActivity() {
		super(R.string.album_title);
	}
}
