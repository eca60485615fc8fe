/*
 * Covers the web logins. A manager starts SgWebViewLoginActivity or WebViewLoginActivity from the
 * host, and the test builds that screen and checks the first URL it loaded. The test then posts
 * the page's form to the server and passes the redirect to the screen's WebViewClient, as if the
 * WebView were following it. When the client returns true, it has taken the URL as the final
 * result and answered the listener. @After destroys all four manager singletons.
 */
package com.evrovan.passportsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.evrovan.passportsdk.BaiduLoginManager;
import com.evrovan.passportsdk.Got;
import com.evrovan.passportsdk.ILoginManager;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.LoginManagerFactory.ProviderType;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.QQWapLoginManager;
import com.evrovan.passportsdk.RenLoginManager;
import com.evrovan.passportsdk.SogouWebLoginManager;
import com.evrovan.passportsdk.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Web logins: Sogou's (SgWebViewLoginActivity) and Baidu, Renren, QQ web (WebViewLoginActivity). */
@RunWith(RobolectricTestRunner.class)
public class WebLoginTest extends ScreenTestBase {

    @After
    public void destroyManagers() {
        SogouWebLoginManager.getInstance(app, null, null).destroy();
        // Baidu's manager is reached through createInstance, not getInstance.
        BaiduLoginManager.createInstance(app, null, null, null).destroy();
        RenLoginManager.getInstance(app, null, null, null).destroy();
        QQWapLoginManager.getInstance(app, null, null, null).destroy();
    }

    private SgWebViewLoginActivity openSogouWeb(Got got) {
        SogouWebLoginManager.getInstance(app, "1120", "secret").login(host, null, got, false);
        Intent started = shadowOf(host).getNextStartedActivity();
        // The client secret reaches the web screen as an intent extra.
        assertEquals("secret", started.getStringExtra("clientSecret"));
        return Robolectric.buildActivity(SgWebViewLoginActivity.class, started).setup().get();
    }

    private static boolean follow(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void sogouWebLoginShowsErrorPageThenGivesUser() throws Exception {
        server.addAccount("tester@sogou.com", "pass123");
        Got got = new Got();
        SgWebViewLoginActivity screen = openSogouWeb(got);
        WebView webView = webView(screen);
        // The Sogou page is opened with only client_id in its query.
        assertEquals(server.getBaseUrl() + "/web/login/sogou?client_id=1120", shadowOf(webView).getLastLoadedUrl());

        String refused = submit("/web/login/sogou", "client_id", "1120", "username", "tester@sogou.com", "password", "bad");
        // The redirect after a refused password is not intercepted (false), so the WebView would
        // load the error page and the screen stays open.
        assertFalse(follow(webView, refused));
        assertFalse(screen.isFinishing());

        String done = submit("/web/login/sogou", "client_id", "1120", "username", "tester@sogou.com", "password", "pass123");
        assertTrue(follow(webView, done));
        assertNull(got.message, got.code);
        assertEquals("tester@sogou.com", got.result.getString("userid"));
        assertEquals(got.result.getString("sgid"), PreferenceUtil.getSgid(app));
        assertTrue(server.isSgidValid(PreferenceUtil.getSgid(app)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sogouWebLoginBackCancelsAndBadResultFails() throws Exception {
        Got cancelled = new Got();
        SgWebViewLoginActivity screen = openSogouWeb(cancelled);
        screen.onBackPressed();
        assertEquals(PassportConstant.ERR_CODE_LOGIN_CANCEL, (int) cancelled.code);
        assertTrue(screen.isFinishing());

        Got bad = new Got();
        screen = openSogouWeb(bad);
        // A callback with status=0 and unreadable userinfo fails with ERR_CODE_RESULT_FORMAT, and
        // the raw userinfo text becomes the message.
        assertTrue(follow(webView(screen), server.getBaseUrl() + "/web/login/callback?status=0&userinfo=oops"));
        assertEquals(PassportConstant.ERR_CODE_RESULT_FORMAT, (int) bad.code);
        assertEquals("oops", bad.message);
    }

    /** Each provider's page is loaded; its final redirect gives the user to that manager's listener. */
    @Test
    public void baiduRenrenQQWapLoginThroughWebView() throws Exception {
        entity.setQqWapAppId("qqwap9");
        // Each pair is the ProviderType name and the provider's path segment on the server.
        String[][] cases = { { "BAIDU", "baidu" }, { "RENREN", "renren" }, { "QQWAP", "qqwap" } };
        for (String[] c : cases) {
            Got got = new Got();
            ILoginManager manager = LoginManagerFactory.getInstance(app)
                    .createLoginManager(app, entity, ProviderType.valueOf(c[0]));
            manager.login(host, null, got, false);
            WebViewLoginActivity screen = Robolectric
                    .buildActivity(WebViewLoginActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
            WebView webView = webView(screen);
            String page = server.getBaseUrl() + "/web/login/" + c[1] + "?client_id=1120&isthird=0";
            // Only QQWAP appends appid, taken from the entity's QQ wap app id set above; all three
            // add isthird=0.
            assertEquals(c[0].equals("QQWAP") ? page + "&appid=qqwap9" : page, shadowOf(webView).getLastLoadedUrl());

            // The third-party user is added to the server before the form is posted; username and
            // password carry the open id and token.
            server.addThirdPartyUser(c[1], "open-" + c[1], "tok", "nick");
            assertTrue(follow(webView, submit("/web/login/" + c[1], "client_id", "1120",
                    "username", "open-" + c[1], "password", "tok")));
            assertNull(got.message, got.code);
            assertEquals("open-" + c[1], got.result.getString("openid"));
            // Each manager keeps the open id from its own provider.
            assertEquals("open-" + c[1], manager.getThirdPartOpenId());
            assertEquals(got.result.getString("userid"), LoginManagerFactory.getUserId(app));
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void webViewLoginBackGivesCancel() throws Exception {
        Got got = new Got();
        LoginManagerFactory.getInstance(app).createLoginManager(app, entity, ProviderType.RENREN)
                .login(host, null, got, false);
        WebViewLoginActivity screen = Robolectric
                .buildActivity(WebViewLoginActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        screen.onBackPressed();
        // Back on WebViewLoginActivity answers with the cancel code, just as it does on the Sogou
        // web screen.
        assertEquals(PassportConstant.ERR_CODE_LOGIN_CANCEL, (int) got.code);
        assertTrue(screen.isFinishing());
    }
}
