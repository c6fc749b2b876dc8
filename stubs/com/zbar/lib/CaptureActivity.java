// Stand-in for the camera QR scanner: the code's text is typed into a field instead of being scanned.
// Started from the main screen (extra "tag" = "MainActivity") it opens AddP2PDeviceActivity with the
// result; started for a result it returns the text as extra "result".
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    public EditText input;
    public Button ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        input = new EditText(this);
        input.setId(View.generateViewId());
        input.setSingleLine(true);
        ok = new Button(this);
        ok.setId(View.generateViewId());
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliver(input.getText().toString());
            }
        });
        layout.addView(input);
        layout.addView(ok);
        setContentView(layout);
    }

    private void deliver(String text) {
        Intent caller = getIntent();
        if (caller != null && "MainActivity".equals(caller.getStringExtra("tag"))) {
            Intent intent = new Intent().setClassName(this, "com.valbevan.vssmobile.home.AddP2PDeviceActivity");
            intent.putExtra("tag", "CaptureActivity");
            intent.putExtra("result", text);
            startActivity(intent);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("result", text));
        }
        finish();
    }
}
