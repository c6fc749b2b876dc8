/*
 * Parses the JSON notice passed in the noticeData extra. It first shows the part of the mediakey
 * before its first underscore, then every key of the notice with its value, one per line.
 */
package com.valbevan.vssmobile.push;

import android.os.Bundle;
import android.widget.TextView;

import com.valbevan.vssmobile.BaseActivity;
import com.valbevan.vssmobile.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/** One alarm notice: its device (from the mediakey "<uuid>_...") and its fields. */
public class EventDetailActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreen(R.layout.activity_event_detail, R.id.navigation_event_detail);
		StringBuilder text = new StringBuilder();
		try {
			// Bad JSON, or a notice with no mediakey, throws JSONException here; the screen then
			// shows only what was appended before the throw, which is nothing when mediakey is
			// missing.
			JSONObject notice = new JSONObject(getIntent().getStringExtra("noticeData"));
			// For example, a mediakey of "abc_12_x" gives abc; a mediakey with no underscore is
			// used whole.
			text.append(notice.getString("mediakey").split("[_]")[0]).append('\n');
			for (Iterator<String> keys = notice.keys(); keys.hasNext(); ) {
				String key = keys.next();
				text.append(key).append(": ").append(notice.optString(key)).append('\n');
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.event_detail_text)).setText(text);
	}
}
