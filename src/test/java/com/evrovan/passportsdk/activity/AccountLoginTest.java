/*
 * Exercises the SOGOU manager's native login screen. openLogin asks the factory-built manager to
 * log in from the host, then builds the LoginActivity it started. Tests fill fields found by their
 * hint, click buttons found by their label, and run the main looper until the server's answer
 * reaches the Got listener. ScreenTestBase supplies the server, entity and host. Because the Sogou
 * manager lives on between tests, @After destroys it.
 */
package com.evrovan.passportsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.evrovan.passportsdk.Got;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.LoginManagerFactory.ProviderType;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.PassportTestSupport;
import com.evrovan.passportsdk.SogouLoginManager;
import com.evrovan.passportsdk.WeChatLoginManager;
import com.evrovan.passportsdk.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Account and WeChat login through the SOGOU manager's login screen, its captcha dialog, back, and find password. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest extends ScreenTestBase {

    @After
    public void destroyManager() {
        // Null id and secret are passed only to reach the manager so it can be destroyed.
        SogouLoginManager.getInstance(app, null, null).destroy();
    }

    /** Opens the login screen the way an app does and fills in the account. */
    private LoginActivity openLogin(Got got) {
        LoginManagerFactory.getInstance(app).createLoginManager(app, entity, ProviderType.SOGOU)
                .login(host, null, got, false);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        // LoginActivity.getInstance must return the screen just built.
        assertEquals(screen, LoginActivity.getInstance());
        return screen;
    }

    @Test
    public void accountLoginShowsServerErrorThenSignsIn() throws Exception {
        server.addAccount("tester@sogou.com", "pass123");
        Got got = new Got();
        LoginActivity screen = openLogin(got);

        View login = find(screen, "登录");
        // The login button stays disabled until both account and password are filled: it is still
        // off after the account alone and turns on once a password is typed.
        assertFalse(login.isEnabled());
        type(screen, "手机号/邮箱/用户名", "tester@sogou.com");
        assertFalse(login.isEnabled());
        type(screen, "密码", "wrong1");
        assertTrue(login.isEnabled());

        click(screen, "登录");
        // A wrong password shows the server's error text on the screen, keeps the screen open and
        // leaves the listener unanswered.
        await(() -> find(screen, "帐号或密码错误") != null);
        assertFalse(screen.isFinishing());
        assertNull(got.result);

        type(screen, "密码", "pass123");
        click(screen, "登录");
        await(got);
        assertEquals("tester@sogou.com", got.result.getString("userid"));
        // Account login gives no avatarurl in the result.
        assertFalse(got.result.has("avatarurl"));
        String sgid = got.result.getString("sgid");
        assertTrue(server.isSgidValid(sgid));
        // A successful login stores the sgid in preferences and makes the user id visible through
        // LoginManagerFactory.
        assertEquals(sgid, PreferenceUtil.getSgid(app));
        assertEquals("tester@sogou.com", LoginManagerFactory.getUserId(app));
        assertEquals("1120", server.last("/sdk/login").params.get("client_id"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void captchaDialogRetriesLoginWithTypedCode() throws Exception {
        server.addAccount("tester@sogou.com", "pass123");
        // Because the server demands a captcha for this account, the first login attempt must
        // bring up the captcha dialog instead of signing in.
        server.requireCaptcha("tester@sogou.com");
        Got got = new Got();
        LoginActivity screen = openLogin(got);
        type(screen, "手机号/邮箱/用户名", "tester@sogou.com");
        type(screen, "密码", "pass123");
        click(screen, "登录");

        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText code = find(dialog.getWindow().getDecorView(), "验证码");
        // The captcha image is the first sibling of the code field; its drawable appears only
        // after the /sdk/captcha request has been answered.
        ImageView captcha = (ImageView) ((ViewGroup) code.getParent()).getChildAt(0);
        await(() -> captcha.getDrawable() != null);
        // The token used to fetch the captcha must be sent again with the retried login, which is
        // checked below.
        String token = server.last("/sdk/captcha").params.get("token");

        code.setText(server.getCaptchaCode());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(got);
        assertNull(got.message, got.code);
        assertEquals("tester@sogou.com", got.result.getString("userid"));
        assertEquals(token, server.last("/sdk/login").params.get("token"));
        assertTrue(screen.isFinishing());
    }

    /** 微信登录: WeChat answers through the app's WXEntryActivity, and logout ends that session at the server. */
    @Test
    public void weChatButtonSignsInAndLogoutEndsTheSession() throws Exception {
        // WeChat must be installed, and WXEntryActivity declared, because WeChat's answer comes
        // back through that entry activity.
        PassportTestSupport.install("com.tencent.mm", "6.5.8");
        PassportTestSupport.declareWXEntryActivity(app);
        entity.setWeChatMobileAppId("wx123");
        Got got = new Got();
        LoginActivity screen = openLogin(got);

        click(screen, "微信登录");
        // The WeChat login button starts WeChat's app from the application, not from the login
        // screen.
        assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // Delivers WeChat's answer, code C1 with state sogou_sdk, the way WeChat would through the
        // entry activity.
        PassportTestSupport.weChatAnswersLogin(app, 0, "wx123://oauth?code=C1&state=sogou_sdk");
        await(got);
        String sgid = got.result.getString("sgid");
        assertEquals(got.result.getString("userid"), LoginManagerFactory.getUserId(app));
        assertTrue(screen.isFinishing());

        // logout clears the user id to an empty string and the stored sgid to null at once, but
        // ends the session at the server later, hence the await.
        SogouLoginManager.getInstance(app, null, null).logout();
        assertEquals("", LoginManagerFactory.getUserId(app));
        assertNull(PreferenceUtil.getSgid(app));
        await(() -> !server.isSgidValid(sgid));
        // The WeChat manager is destroyed here because @After only destroys the Sogou one.
        WeChatLoginManager.getInstance(app, null, null, null, null).destroy();
    }

    @Test
    public void backReportsCancel() throws Exception {
        Got got = new Got();
        LoginActivity screen = openLogin(got);
        // Back on the login screen answers the listener with the cancel code and finishes the
        // screen.
        screen.onBackPressed();
        assertEquals(PassportConstant.ERR_CODE_LOGIN_CANCEL, (int) got.code);
        assertTrue(screen.isFinishing());
    }

    /** Find password opens the stand-in's page with the entity's return URL and skin; reaching it closes. */
    @Test
    public void findPasswordOpensPageInWebScreen() throws Exception {
        server.addAccount("tester@sogou.com", "pass123");
        // The return URL and skin set on the entity must show up as the ru and skin query
        // parameters, with ru URL-encoded.
        entity.setFindPasswordReturnUrl("http://app.example/done");
        entity.setWebViewSkin("green");
        LoginActivity screen = openLogin(new Got());
        click(screen, "找回密码");

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(SgWebViewLoginActivity.class.getName(), started.getComponent().getClassName());
        SgWebViewLoginActivity web = Robolectric.buildActivity(SgWebViewLoginActivity.class, started).setup().get();
        WebView webView = webView(web);
        assertEquals(server.getBaseUrl() + "/web/findpwd?client_id=1120&ru=http%3A%2F%2Fapp.example%2Fdone&skin=green",
                shadowOf(webView).getLastLoadedUrl());

        // The first post, carrying only the username, makes the server issue an SMS code; the
        // second post sends that code with the new password and is redirected to ru.
        submit("/web/findpwd", "client_id", "1120", "ru", "http://app.example/done", "username", "tester@sogou.com");
        String redirect = submit("/web/findpwd", "client_id", "1120", "ru", "http://app.example/done",
                "username", "tester@sogou.com", "smscode", server.getSmsCode("tester@sogou.com"), "newpassword", "new456");
        assertEquals("http://app.example/done", redirect);
        assertEquals("new456", server.getPassword("tester@sogou.com"));

        // The web client must take over the return URL itself, returning true, and close the web
        // screen.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        assertTrue(web.isFinishing());
    }
}
