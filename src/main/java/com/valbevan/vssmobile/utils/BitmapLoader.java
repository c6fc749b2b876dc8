/*
 * Decodes the image file at a path into a Bitmap, or null when undecodable.
 */
package com.valbevan.vssmobile.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {
	public static Bitmap load(String path, Context context) {
		return BitmapFactory.decodeFile(path);
	}
}
