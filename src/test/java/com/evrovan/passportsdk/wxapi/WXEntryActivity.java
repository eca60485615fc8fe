/*
 * Activity that passes its starting intent to WXEntryHandler and closes at once.
 */
package com.evrovan.passportsdk.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.evrovan.passportsdk.WXEntryHandler;

/** The test app's WeChat entry screen, as an integrating app writes it: it hands WeChat's answer to the SDK. */
public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXEntryHandler.handleIntent(this, getIntent());
        // Finishing inside onCreate means the activity never shows a screen.
        finish();
    }
}
