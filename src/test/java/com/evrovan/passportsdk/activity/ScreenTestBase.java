/*
 * Shared set-up and user actions for the screen tests. Each test starts a PassportServer for
 * client 1120 and registers a UserEntity with LoginManagerFactory, which the managers read when
 * they are created later. Helpers type into fields and click buttons found by visible text or
 * hint, and wait for background calls by running the main looper. submit posts a form to the
 * server the way a web page would and returns the redirect target, which the web tests then feed
 * to a WebViewClient.
 */
package com.evrovan.passportsdk.activity;

import static com.evrovan.passportsdk.PassportTestSupport.entity;
import static com.evrovan.passportsdk.PassportTestSupport.host;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrovan.passportsdk.Got;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.PassportLoginManager;
import com.evrovan.passportsdk.PassportTestSupport;
import com.evrovan.passportsdk.RegistManager;
import com.evrovan.passportsdk.UserInfoManager;
import com.evrovan.passportsdk.entity.UserEntity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import stubs.passport.PassportServer;

/** Passport stand-in, the app's UserEntity and a host screen, plus the few hands a user has. */
abstract class ScreenTestBase {

    PassportServer server;
    Application app;
    Activity host;
    UserEntity entity;

    @Before
    public void startServer() throws Exception {
        PassportTestSupport.forget(UserInfoManager.class, PassportLoginManager.class);
        server = PassportTestSupport.startServer("1120", "secret");
        app = RuntimeEnvironment.getApplication();
        host = host();
        entity = entity("1120", "secret");
        // The entity is shared, so a test may change fields on it after this point and before it
        // opens a screen, as the WeChat and find-password tests do.
        LoginManagerFactory.getInstance(app).setUserEntity(entity);
    }

    @After
    public void stopServer() {
        // RegistManager is destroyed after every test in every subclass, whether or not the test
        // used it.
        RegistManager.getInstance(app, null, null).destroy();
        server.stop();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void await(Callable<Boolean> condition) throws Exception {
        // Each round runs every task queued on the main looper, which is how answers posted from
        // background HTTP threads arrive; 1000 rounds of 10 ms bound the wait to about 10 s plus
        // idle time.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a timeout fails with "timed out"
        // instead of going on silently.
        assertTrue("timed out", condition.call());
    }

    static Got await(final Got got) throws Exception {
        // A Got counts as answered once either a result or an error code is set.
        await(() -> got.result != null || got.code != null);
        return got;
    }

    /** The view showing this text or hint. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, String text) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // String.valueOf turns a null text or hint into "null", so the comparison never
            // throws; matching on the hint as well lets empty input fields be found.
            if (text.equals(String.valueOf(tv.getText())) || text.equals(String.valueOf(tv.getHint()))) {
                return (T) view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search is depth-first in child order, so when two views share a text the
                // first one wins.
                T found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends View> T find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The web view a web screen shows. */
    static WebView webView(Activity activity) {
        // This relies on the web screen placing its WebView as the first child of the content
        // view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void type(Activity activity, String hint, String text) {
        ((TextView) find(activity, hint)).setText(text);
    }

    static void click(Activity activity, String text) {
        View button = find(activity, text);
        // The enabled check means a test can only press buttons a user could press.
        assertTrue(text + " enabled", button.isEnabled());
        button.performClick();
    }

    /** Posts a form of the stand-in's page as the page would and answers the redirect it gives. */
    String submit(String path, String... nameValues) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        // Redirects are not followed, so the Location header of the server's answer can be read
        // and returned.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        StringBuilder body = new StringBuilder();
        // Arguments are name/value pairs: only values are URL-encoded, and an odd count throws on
        // the missing value.
        for (int i = 0; i < nameValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(nameValues[i]).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // Reading the response code sends the request; when the server gives no redirect, the
        // returned location is null.
        c.getResponseCode();
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location;
    }
}
