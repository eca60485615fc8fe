/*
 * Drives Weibo and Facebook sign-in end to end. The manager starts an assist activity from the
 * host, and the test builds that activity. The assist activity starts the provider's app for a
 * result, and the test feeds the provider's answer back into it. Success or error arrives on a Got
 * listener, and the test then inspects the request the PassportServer received. setUp starts the
 * server for client 1120. tearDown destroys the manager singletons and stops the server. install
 * makes a provider's package visible to the package manager, which both login and the
 * installed/SSO checks read.
 */
package com.evrovan.passportsdk;

import static com.evrovan.passportsdk.PassportTestSupport.entity;
import static com.evrovan.passportsdk.PassportTestSupport.host;
import static com.evrovan.passportsdk.PassportTestSupport.install;
import static com.evrovan.passportsdk.PassportTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.evrovan.passportsdk.activity.FacebookAssistActivity;
import com.evrovan.passportsdk.activity.WeiboAssistActivity;
import com.evrovan.passportsdk.entity.UserEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.passport.PassportServer;

/** Weibo and Facebook sign-in through their managers, assist screens and the providers' apps. */
@RunWith(RobolectricTestRunner.class)
public class WeiboFacebookLoginTest {

    /**
     * A fresh server for each test: started in setUp and stopped in tearDown.
     */
    private PassportServer server;
    private Application app;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = startServer("1120", "secret");
        app = RuntimeEnvironment.getApplication();
        host = host();
    }

    @After
    public void tearDown() {
        // mInstance is null when a test never built a Weibo manager, so it is destroyed only when
        // present.
        if (WeiboLoginManager.mInstance != null) {
            WeiboLoginManager.mInstance.destroy();
        }
        // The Facebook manager is reached through getInstance with the same arguments the tests
        // use, then destroyed.
        FacebookLoginManager.getInstance(app, "1120", "secret", "fb123").destroy();
        server.stop();
    }

    /**
     * The Weibo app id set here, wb123, reappears later as the appKey extra sent to Weibo's app
     * and as third_appid in the server request.
     */
    private ILoginManager weibo() {
        UserEntity entity = entity("1120", "secret");
        entity.setWeiboMobileAppId("wb123");
        return LoginManagerFactory.getInstance(app).createLoginManager(app, entity, LoginManagerFactory.ProviderType.WEIBO);
    }

    /** Logs in through the Weibo assist screen; Weibo's app answers with the given result. */
    private Got weiboLogin(ILoginManager manager, int resultCode, Intent answer) throws InterruptedException {
        Got got = new Got();
        // Clears activities left by an earlier login in the same test, since
        // weiboAnswersWithoutRefreshTokenOrSession logs in twice and would otherwise read the
        // first start again.
        shadowOf(host).clearNextStartedActivities();
        manager.login(host, null, got, false);
        IntentForResult toAssist = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(WeiboAssistActivity.class.getName(), toAssist.intent.getComponent().getClassName());
        assertEquals(WeiboLoginManager.REQUEST_CODE, toAssist.requestCode);
        // setup() runs the assist screen through create, start and resume; by then it must have
        // started Weibo's app for a result.
        WeiboAssistActivity assist = Robolectric.buildActivity(WeiboAssistActivity.class, toAssist.intent).setup().get();
        IntentForResult toWeibo = shadowOf(assist).getNextStartedActivityForResult();
        assertEquals("com.sina.weibo", toWeibo.intent.getComponent().getPackageName());
        assertEquals("wb123", toWeibo.intent.getStringExtra("appKey"));
        assertEquals("https://api.weibo.com/oauth2/default.html", toWeibo.intent.getStringExtra("redirectUri"));
        // The answer is delivered as the result of Weibo's activity with the given code, and the
        // assist screen must finish once it has passed the answer on.
        shadowOf(assist).receiveResult(toWeibo.intent, resultCode, answer);
        assertTrue(assist.isFinishing());
        return got.await();
    }

    /**
     * expires_in is always the string 3600; refresh_token is added only when non-null, so one
     * helper serves both the full answer and the answer without a refresh token.
     */
    private static Intent weiboAnswer(String uid, String token, String refreshToken) {
        Intent answer = new Intent().putExtra("uid", uid).putExtra("access_token", token).putExtra("expires_in", "3600");
        return refreshToken == null ? answer : answer.putExtra("refresh_token", refreshToken);
    }

    @Test
    public void weiboLoginSignsInAtAuthWeibo() throws Exception {
        // The second argument 3 is the value installedAndSsoSupportReadFromPackageManager shows is
        // needed for Weibo SSO; 2 counts only as installed.
        install("com.sina.weibo", 3);
        ILoginManager manager = weibo();

        Got got = weiboLogin(manager, Activity.RESULT_OK, weiboAnswer("wb-1", "wtoken", "rtoken"));

        assertNull(got.message, got.code);
        assertEquals("wb-1", got.result.getString("openid"));
        assertTrue(server.isSgidValid(got.result.getString("sgid")));
        PassportServer.Request sent = server.last("/sdk/auth/weibo");
        // Pins the first nine parameter names in exact order, with code and third_appid coming
        // after refresh_token; any reordering by the manager fails here.
        assertEquals(Arrays.asList("access_token", "client_id", "expires_in", "instance_id", "isthird", "openid",
                "refresh_token", "code", "third_appid"), new ArrayList<String>(sent.params.keySet()).subList(0, 9));
        assertEquals("wtoken", sent.params.get("access_token"));
        assertEquals("rtoken", sent.params.get("refresh_token"));
        assertEquals("wb123", sent.params.get("third_appid"));
        // The manager keeps Weibo's uid as the third-party open id after login.
        assertEquals("wb-1", manager.getThirdPartOpenId());
    }

    /** Without a refresh token it is left out of the signed params; an answer without a token is a sign error. */
    @Test
    public void weiboAnswersWithoutRefreshTokenOrSession() throws Exception {
        install("com.sina.weibo", 3);
        ILoginManager manager = weibo();

        Got noRefresh = weiboLogin(manager, Activity.RESULT_OK, weiboAnswer("wb-2", "wtoken2", null));
        assertNull(noRefresh.message, noRefresh.code);
        // Without a refresh token only eight names lead the list: refresh_token is dropped and
        // code follows openid directly.
        assertEquals(Arrays.asList("access_token", "client_id", "expires_in", "instance_id", "isthird", "openid",
                "code", "third_appid"), new ArrayList<String>(server.last("/sdk/auth/weibo").params.keySet()).subList(0, 8));

        // The request count is taken before the bad answer so the test can show that an answer
        // with no access_token sends nothing to the server.
        int sent = server.requests.size();
        Got invalid = weiboLogin(manager, Activity.RESULT_OK, new Intent().putExtra("uid", "wb-3").putExtra("code", "c0de"));
        assertEquals(PassportConstant.ERR_CODE_SIGN_ERROR, (int) invalid.code);
        // The message joins a fixed failure text and the code taken from the answer, separated by
        // a newline.
        assertEquals("授权失败\nObtained the code: c0de", invalid.message);
        assertEquals(sent, server.requests.size());
    }

    /** Logs in through the Facebook assist screen; Facebook's app answers with the given result. */
    private Got facebookLogin(FacebookLoginManager manager, int resultCode, Intent answer) throws InterruptedException {
        Got got = new Got();
        shadowOf(host).clearNextStartedActivities();
        manager.login(host, null, got, false);
        // Unlike Weibo, the Facebook assist screen is started without a request code, so the plain
        // next-started intent is read.
        Intent toAssist = shadowOf(host).getNextStartedActivity();
        assertEquals(FacebookAssistActivity.class.getName(), toAssist.getComponent().getClassName());
        FacebookAssistActivity assist = Robolectric.buildActivity(FacebookAssistActivity.class, toAssist).setup().get();
        IntentForResult toFacebook = shadowOf(assist).getNextStartedActivityForResult();
        assertEquals("com.facebook.katana", toFacebook.intent.getComponent().getPackageName());
        shadowOf(assist).receiveResult(toFacebook.intent, resultCode, answer);
        assertTrue(assist.isFinishing());
        return got.await();
    }

    @Test
    public void facebookLoginSignsInAtAuthFacebookAndCancelFails() throws Exception {
        // For Facebook, a second argument of 1 already counts as SSO-capable.
        install("com.facebook.katana", 1);
        FacebookLoginManager manager = FacebookLoginManager.getInstance(app, "1120", "secret", "fb123");

        Got got = facebookLogin(manager, Activity.RESULT_OK, new Intent().putExtra("access_token", "ftoken")
                .putExtra("expires_in", "7200").putExtra("user_id", "fb-1").putExtra("name", "Fb User"));

        assertNull(got.message, got.code);
        assertEquals("fb-1", got.result.getString("openid"));
        assertEquals("fb-1", manager.getThirdPartOpenId());
        PassportServer.Request sent = server.last("/sdk/auth/facebook");
        assertEquals("ftoken", sent.params.get("access_token"));
        assertEquals("1", sent.params.get("isthird"));
        assertEquals("fb123", sent.params.get("third_appid"));
        assertEquals("Fb User", sent.params.get("uniqname"));
        // The avatar URL is built on graph.facebook.com from the user_id in Facebook's answer.
        assertTrue(sent.params.get("large_avatar").startsWith("https://graph.facebook.com/fb-1/picture"));
        // The sent expires_in may come out below the 7200 given, but it must stay above 7000.
        long expiresIn = Long.parseLong(sent.params.get("expires_in"));
        assertTrue(expiresIn > 7000 && expiresIn <= 7200);

        // RESULT_CANCELED with no data intent must come back as the cancel code, not as a sign
        // error.
        Got cancel = facebookLogin(manager, Activity.RESULT_CANCELED, null);
        assertEquals(PassportConstant.ERR_CODE_LOGIN_CANCEL, (int) cancel.code);
    }

    @Test
    public void installedAndSsoSupportReadFromPackageManager() {
        // Both managers answer through IOtherSettingManager, and both read the package manager
        // through the host activity.
        IOtherSettingManager weibo = (IOtherSettingManager) weibo();
        IOtherSettingManager facebook = FacebookLoginManager.getInstance(app, "1120", "secret", "fb123");
        assertFalse(weibo.isInstalled(host));
        assertFalse(weibo.isSupportSSOLogin(host));
        assertFalse(facebook.isInstalled(host));
        assertFalse(facebook.isSupportSSOLogin(host));

        // Version 2 of Weibo is installed but not SSO-capable, while 3 is; installing again
        // replaces the earlier entry.
        install("com.sina.weibo", 2);
        assertTrue(weibo.isInstalled(host));
        assertFalse(weibo.isSupportSSOLogin(host));
        install("com.sina.weibo", 3);
        assertTrue(weibo.isSupportSSOLogin(host));

        install("com.facebook.katana", 1);
        assertTrue(facebook.isInstalled(host));
        assertTrue(facebook.isSupportSSOLogin(host));
    }
}
