/*
 * Android activity that shows a text view and, on creation, passes a URL and a callback to
 * HttpRequester and calls execute(). The outcome arrives only through the listener's onResult,
 * which writes the code and the returned string to the verbose log.
 */
package com.evrovan.upd.alex.httprequest.demo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.upd.alex.httprequest.request.HttpRequester;
import com.evrovan.upd.alex.httprequest.request.ResponseListener;

public class HttpRequestDemo extends Activity {

    private HttpRequester request;
    private ImageView imageView;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        textView = new TextView(this);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Only the text view becomes the content view, and nothing shown here sets its text.
        setContentView(textView);

        request = new HttpRequester(0, 10, "http://api.test.example/list/essential?from=1&end=30", new ResponseListener() {
            @Override
            public void onResult(int code, String s) {
                // For example, a code of 200 and the string "ok" log as "code-200-entity-ok" under
                // tag "TAG".
                Log.v("TAG", "code-" + code + "-entity-" + s);
            }
        });
        // The listener was handed over in the constructor, so it is already attached when
        // execute() runs.
        request.execute();
    }
}
