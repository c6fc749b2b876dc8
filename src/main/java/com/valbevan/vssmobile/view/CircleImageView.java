/*
 * An ImageView clipped to an oval that fills its bounds, so a square view shows a circle.
 */
package com.valbevan.vssmobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The round head image. */
public class CircleImageView extends ImageView {
	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClipToOutline(true);
		setOutlineProvider(new android.view.ViewOutlineProvider() {
			@Override
			public void getOutline(android.view.View view, android.graphics.Outline outline) {
				// Width and height are read from the view each time the outline is asked for.
				outline.setOval(0, 0, view.getWidth(), view.getHeight());
			}
		});
	}
}
