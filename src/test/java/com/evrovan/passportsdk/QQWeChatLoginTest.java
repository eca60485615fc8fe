/*
 * Drives QQ and WeChat logins end to end under Robolectric. A manager from LoginManagerFactory
 * starts QQAssistActivity or WeChat, and the test plays the provider's answer back: an activity
 * result for QQ, a launch of WXEntryActivity for WeChat. The outcome reaches a Got listener and,
 * on success, the PassportServer's auth endpoint. Provider apps are absent until install() adds
 * them, and that decides the installed and SSO checks. The manager field holds the last manager
 * created and is destroyed in tearDown.
 */
package com.evrovan.passportsdk;

import static com.evrovan.passportsdk.PassportTestSupport.declareWXEntryActivity;
import static com.evrovan.passportsdk.PassportTestSupport.entity;
import static com.evrovan.passportsdk.PassportTestSupport.host;
import static com.evrovan.passportsdk.PassportTestSupport.install;
import static com.evrovan.passportsdk.PassportTestSupport.startServer;
import static com.evrovan.passportsdk.PassportTestSupport.weChatAnswersLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.evrovan.passportsdk.activity.QQAssistActivity;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.share.entity.WeChatShareObject;
import com.evrovan.passportsdk.share.manager.IShareManager;
import com.evrovan.passportsdk.share.manager.IShareManager.ShareType;
import com.evrovan.passportsdk.share.manager.WeChatShareManager;
import com.evrovan.passportsdk.util.PreferenceUtil;

import org.json.JSONObject;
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

/** QQ and WeChat sign-in through their managers, the QQ assist screen, the app's WXEntryActivity and the providers' apps. */
@RunWith(RobolectricTestRunner.class)
public class QQWeChatLoginTest {

    private PassportServer server;
    private Application app;
    private Activity host;
    private ILoginManager manager;

    @Before
    public void setUp() throws Exception {
        // create() signs its requests with this same client id and secret, so the server accepts
        // them.
        server = startServer("1120", "secret");
        app = RuntimeEnvironment.getApplication();
        host = host();
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.destroy();
        }
        server.stop();
    }

    private ILoginManager create(LoginManagerFactory.ProviderType type) {
        UserEntity entity = entity("1120", "secret");
        // This QQ app id must show up twice: as key_appid in the Intent that opens QQ, and as
        // third_appid at the server.
        entity.setQqMobileAppId("100294784");
        entity.setWeChatMobileAppId("wx123");
        manager = LoginManagerFactory.getInstance(app).createLoginManager(app, entity, type);
        return manager;
    }

    /** Logs in through QQAssistActivity; QQ's app answers with the given result. */
    private Got qqLogin(int resultCode, Intent answer) throws InterruptedException {
        Got got = new Got();
        // Starts from earlier calls in the same test are cleared, so the next lookup finds this
        // login's launch of the assist screen.
        shadowOf(host).clearNextStartedActivities();
        manager.login(host, null, got, false);
        IntentForResult toAssist = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(QQAssistActivity.class.getName(), toAssist.intent.getComponent().getClassName());
        assertEquals(QQLoginManager.REQUEST_CODE, toAssist.requestCode);
        // The assist screen is built from the exact Intent the manager sent and starts QQ itself
        // for a result.
        QQAssistActivity assist = Robolectric.buildActivity(QQAssistActivity.class, toAssist.intent).setup().get();
        IntentForResult toQQ = shadowOf(assist).getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq", toQQ.intent.getComponent().getPackageName());
        assertEquals("100294784", toQQ.intent.getStringExtra("key_appid"));
        // receiveResult hands QQ's answer to the assist screen as the result for toQQ, and the
        // assist screen must finish after passing it on.
        shadowOf(assist).receiveResult(toQQ.intent, resultCode, answer);
        assertTrue(assist.isFinishing());
        // A success first goes through the server, so the listener is awaited; a failure is
        // usually already set by this point.
        return got.await();
    }

    @Test
    public void qqLoginSignsInAtAuthQqAndLogoutEndsTheQqSession() throws Exception {
        install("com.tencent.mobileqq", "8.9.0");
        create(LoginManagerFactory.ProviderType.QQ);
        // key_response carries QQ's session as a JSON string: open id, token, expiry, pay_token
        // and pf.
        String response = new JSONObject().put("openid", "qq-1").put("access_token", "qtoken")
                .put("expires_in", "7776000").put("pay_token", "ptoken").put("pf", "desktop_m_qq").toString();

        Got got = qqLogin(Activity.RESULT_OK, new Intent().putExtra("key_response", response));

        assertNull(got.message, got.code);
        assertEquals("qq-1", got.result.getString("openid"));
        assertTrue(server.isSgidValid(got.result.getString("sgid")));
        PassportServer.Request sent = server.last("/sdk/auth/qq");
        // First come the six signed params in alphabetical order, then code, then the unsigned
        // third_appid, pay_token and pf.
        assertEquals(Arrays.asList("access_token", "client_id", "expires_in", "instance_id", "isthird", "openid",
                "code", "third_appid", "pay_token", "pf"), new ArrayList<String>(sent.params.keySet()).subList(0, 10));
        assertEquals("100294784", sent.params.get("third_appid"));
        assertEquals("qq-1", manager.getThirdPartOpenId());
        Got info = new Got();
        manager.getUserInfo(info);
        assertEquals(got.result.getString("sgid"), info.result.getString("sgid"));

        String sgid = got.result.getString("sgid");
        manager.logout();
        assertNull(PreferenceUtil.getSgid(app));
        assertNull(PreferenceUtil.getThirdPartOpenId(app));
        Got after = new Got();
        manager.getUserInfo(after); // QQ is installed, so the QQ session is checked: logout ended it
        assertEquals(PassportConstant.ERR_CODE_USERINFO_NOT_LOGIN, (int) after.code);
        // The same 5 s poll as in PassportSessionTest, because the server may end the sgid after
        // logout() returns.
        for (int i = 0; i < 500 && server.isSgidValid(sgid); i++) {
            Thread.sleep(10);
        }
        assertFalse(server.isSgidValid(sgid));
    }

    @Test
    public void qqCancelErrorAndEmptyAnswerReachTheListener() throws Exception {
        install("com.tencent.mobileqq", "8.9.0");
        create(LoginManagerFactory.ProviderType.QQ);

        // Three failures in a row. RESULT_CANCELED maps to ERR_CODE_LOGIN_CANCEL. The error extras
        // come back unchanged as code and message. RESULT_OK with an empty Intent gives
        // ERR_CODE_QQ_INFO_NULL. None of them reaches /sdk/auth/qq.
        assertEquals(PassportConstant.ERR_CODE_LOGIN_CANCEL, (int) qqLogin(Activity.RESULT_CANCELED, null).code);
        Got error = qqLogin(Activity.RESULT_OK, new Intent().putExtra("key_error_code", -6).putExtra("key_error_msg", "授权失败"));
        assertEquals(-6, (int) error.code);
        assertEquals("授权失败", error.message);
        assertEquals(PassportConstant.ERR_CODE_QQ_INFO_NULL, (int) qqLogin(Activity.RESULT_OK, new Intent()).code);
        assertNull(server.last("/sdk/auth/qq"));
    }

    @Test
    public void savedStateRebuildsTheQqManager() {
        ILoginManager first = create(LoginManagerFactory.ProviderType.QQ);
        Bundle state = new Bundle();
        // saveInstanceState is static and describes the current QQ manager; destroying that
        // manager clears the static mTencent.
        QQLoginManager.saveInstanceState(state);
        first.destroy();
        assertNull(QQLoginManager.mTencent);

        // Rebuilding from the Bundle gives a new manager and a new mTencent.
        manager = QQLoginManager.getInstance(app, state);
        assertNotNull(manager);
        assertNotSame(first, manager);
        assertNotNull(QQLoginManager.mTencent);
        // Without clientSecret in the Bundle, no manager can be rebuilt and getInstance returns
        // null.
        state.remove("clientSecret");
        assertNull(QQLoginManager.getInstance(app, state));
    }

    @Test
    public void qqInstalledAndSsoFollowThePackageManager() {
        create(LoginManagerFactory.ProviderType.QQ);
        IOtherSettingManager qq = (IOtherSettingManager) manager;
        // With no QQ package installed, both checks are false; installing version 8.9.0 turns both
        // to true.
        assertFalse(qq.isInstalled(host));
        assertFalse(qq.isSupportSSOLogin(host));
        install("com.tencent.mobileqq", "8.9.0");
        assertTrue(qq.isInstalled(host));
        assertTrue(qq.isSupportSSOLogin(host));
    }

    private ILoginManager weChat() {
        // Each WeChat test declares WXEntryActivity before it creates the manager.
        declareWXEntryActivity(app);
        return create(LoginManagerFactory.ProviderType.WECHAT);
    }

    /** Starts a WeChat login and returns the Intent that opened WeChat. */
    private Intent weChatLogin(Got got) {
        manager.login(host, null, got, false);
        // WeChat is started through the application, not the host activity, so the started Intent
        // is read from shadowOf(app).
        Intent toWeChat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        return toWeChat;
    }

    @Test
    public void weChatLoginNeedsWeChatAbove45() {
        IOtherSettingManager weChat = (IOtherSettingManager) weChat();
        Got got = new Got();
        // With no WeChat installed, the login fails at once with ERR_CODE_NOT_INSTALL and nothing
        // is started.
        manager.login(host, null, got, false);
        assertEquals(PassportConstant.ERR_CODE_NOT_INSTALL, (int) got.code);
        assertFalse(weChat.isInstalled(host));

        install("com.tencent.mm", "4.5.1");
        // The same Got is reused, so this second failure overwrites the earlier code. Version
        // 4.5.1 counts as installed but refuses SSO, while 4.6.0 is accepted.
        manager.login(host, null, got, false);
        assertEquals(PassportConstant.ERR_CODE_WEIXIN_NOT_SUPPORT_SSO, (int) got.code);
        assertTrue(weChat.isInstalled(host));
        assertFalse(weChat.isSupportSSOLogin(host));
        assertNull(shadowOf(app).getNextStartedActivity());

        install("com.tencent.mm", "4.6.0");
        assertTrue(weChat.isSupportSSOLogin(host));
    }

    @Test
    public void weChatAnswerThroughWXEntryActivitySignsInAtAuthWeixin() throws Exception {
        install("com.tencent.mm", "6.5.8");
        weChat();
        // a share that WeChat never answered is still pending; the login answer goes to the login
        WeChatShareObject text = new WeChatShareObject();
        text.shareType = ShareType.SHARE_TO_WECHAT_TYPE_TEXT;
        text.text = "hello";
        text.description = "greeting";
        IShareManager share = WeChatShareManager.getInstance(app, "wx123");
        Got shared = new Got();
        share.share(text, shared);
        // The share launch carries command type 2 and is taken off the started-activity queue
        // here, so weChatLogin then finds the login launch.
        assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("_wxapi_command_type", 0));
        Got got = new Got();
        Intent toWeChat = weChatLogin(got);
        // The answer url has to carry this same state value; the case with state=other in the next
        // test fails.
        assertEquals("sogou_sdk", toWeChat.getStringExtra("_wxapi_sendauth_req_state"));
        assertEquals("wx123", toWeChat.getStringExtra("_wxapi_appid"));
        assertEquals(app.getPackageName(), toWeChat.getStringExtra("_wxapi_app_package"));

        // The code value from the url query, CODE7, goes to the server as tcode.
        weChatAnswersLogin(app, 0, "wx123://oauth?code=CODE7&state=sogou_sdk");

        got.await();
        assertNull(got.message, got.code);
        PassportServer.Request sent = server.last("/sdk/auth/weixin");
        assertEquals("CODE7", sent.params.get("tcode"));
        assertEquals("wx123", sent.params.get("third_appid"));
        assertTrue(server.isSgidValid(got.result.getString("sgid")));
        assertEquals(got.result.getString("openid"), manager.getThirdPartOpenId());
        // The pending share listener got nothing: the login answer reached only the login
        // listener.
        assertNull(shared.result);
        assertNull(shared.code);
        share.destroy();
    }

    @Test
    public void weChatDenialCancelAndWrongStateFail() throws Exception {
        install("com.tencent.mm", "6.5.8");
        weChat();
        // Each row gives errCode, answer url and expected code. -4 gives ERR_CODE_AUTH_DENIED and
        // -2 gives ERR_CODE_LOGIN_CANCEL. 0 with a state other than the one sent gives
        // ERR_CODE_REQUEST_CODE_FAILED. None of them reaches /sdk/auth/weixin.
        Object[][] cases = {
                {-4, null, PassportConstant.ERR_CODE_AUTH_DENIED},
                {-2, null, PassportConstant.ERR_CODE_LOGIN_CANCEL},
                {0, "wx123://oauth?code=CODE7&state=other", PassportConstant.ERR_CODE_REQUEST_CODE_FAILED},
        };
        for (Object[] c : cases) {
            Got got = new Got();
            weChatLogin(got);
            weChatAnswersLogin(app, (Integer) c[0], (String) c[1]);
            // The expected code is a boxed Integer, so assertEquals compares it with got.code as
            // objects.
            assertEquals(c[2], got.await().code);
        }
        assertNull(server.last("/sdk/auth/weixin"));
    }
}
