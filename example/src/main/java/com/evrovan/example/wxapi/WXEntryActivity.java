package com.evrovan.example.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.evrovan.passportsdk.WXEntryHandler;

/** WeChat answers the app here; the SDK routes the answer to the login or share that asked. */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXEntryHandler.handleIntent(this, getIntent());
        finish();
    }
}
