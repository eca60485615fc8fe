/*
 * Records the one answer an IResponseUIListener receives and lets a test wait for it by running
 * Robolectric's main looper. The fields are volatile, so a value written on another thread is seen
 * by the polling loop in await.
 */
package com.evrovan.passportsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

/** What a listener got: the result of onSuccess, or the code and message of onFail. */
public class Got implements IResponseUIListener {
    public volatile JSONObject result;
    public volatile Integer code;
    public volatile String message;

    public void onSuccess(JSONObject result) {
        this.result = result;
    }

    public void onFail(int errCode, String errMsg) {
        // message is written before code because await stops on code; with volatile ordering, a
        // caller that sees code also sees the message.
        message = errMsg;
        code = errCode;
    }

    /** Runs the main looper until an answer came (10 s at most). */
    public Got await() throws InterruptedException {
        // If nothing arrives, the loop gives up after 1000 rounds of 10 ms (about 10 s) and the
        // caller sees nulls, not an exception.
        for (int i = 0; i < 1000 && result == null && code == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return this;
    }
}
