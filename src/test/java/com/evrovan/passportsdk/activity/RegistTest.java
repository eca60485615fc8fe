/*
 * Covers registration. RegistActivity is always started for a result with
 * RegistManager.REQUEST_CODE, either from the login screen or from the host through registOnUI.
 * fillIn requests an SMS code and reads it back from the server before typing it in. From the
 * login screen, registration also signs the user in and closes both screens. Without a listener,
 * the outcome travels back as an activity result handed to onActivityResultData. Email
 * registration and the format rules are exercised through the manager's methods directly.
 */
package com.evrovan.passportsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.evrovan.passportsdk.Got;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.LoginManagerFactory.ProviderType;
import com.evrovan.passportsdk.RegistManager;
import com.evrovan.passportsdk.RegistManager.AccountType;
import com.evrovan.passportsdk.RegistManager.FormatCheckType;
import com.evrovan.passportsdk.SogouLoginManager;
import com.evrovan.passportsdk.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Phone registration on RegistActivity, from the login screen and from RegistManager.registOnUI; email registration. */
@RunWith(RobolectricTestRunner.class)
public class RegistTest extends ScreenTestBase {

    /**
     * Eleven digits, the length the phone check accepts.
     */
    private static final String PHONE = "13800138000";

    @After
    public void destroyManager() {
        SogouLoginManager.getInstance(app, null, null).destroy();
    }

    /**
     * Fails unless the given activity started RegistActivity for a result with
     * RegistManager.REQUEST_CODE.
     */
    private RegistActivity openRegist(Activity from) {
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(RegistActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(RegistManager.REQUEST_CODE, started.requestCode);
        return Robolectric.buildActivity(RegistActivity.class, started.intent).setup().get();
    }

    /** Asks for the sms code and types it with the phone and password. */
    private void fillIn(RegistActivity screen, String password) throws Exception {
        type(screen, "手机号", PHONE);
        click(screen, "获取验证码");
        // The server records a code only once the request arrives from a background call, so the
        // main looper runs until it does.
        await(() -> server.getSmsCode(PHONE) != null);
        type(screen, "短信验证码", server.getSmsCode(PHONE));
        type(screen, "密码", password);
    }

    @Test
    public void registerFromLoginScreenRefusesBadInputAndLogsIn() throws Exception {
        Got got = new Got();
        LoginManagerFactory.getInstance(app).createLoginManager(app, entity, ProviderType.SOGOU)
                .login(host, null, got, false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();
        click(login, "注册");
        RegistActivity screen = openRegist(login);

        // Ten digits are refused locally with the length message before any request is made.
        type(screen, "手机号", "1380013800");
        click(screen, "获取验证码");
        assertTrue(find(screen, "帐号不满足11位手机号码") != null);
        // "abc" has three characters, under the six the password check needs, so registration is
        // refused locally.
        fillIn(screen, "abc");
        click(screen, "注册");
        assertTrue(find(screen, "密码位数不满足6--16") != null);
        // The single request is fillIn's code request, which shows that neither refused step
        // reached the server.
        assertEquals(1, server.requests.size());

        type(screen, "密码", "abc123");
        click(screen, "注册");
        await(got);
        assertEquals(PHONE, got.result.getString("userid"));
        assertEquals(got.result.getString("sgid"), PreferenceUtil.getSgid(app));
        assertEquals(PHONE, LoginManagerFactory.getUserId(app));
        assertTrue(screen.isFinishing());
        // A successful registration closes the login screen as well as the registration screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void registOnUIWithoutListenerAnswersThroughActivityResult() throws Exception {
        // With a null listener the outcome has nowhere to go but the screen's activity result.
        RegistManager.getInstance(app, "1120", "secret").registOnUI(AccountType.PHONE, host, null);
        RegistActivity screen = openRegist(host);
        fillIn(screen, "abc123");
        click(screen, "注册");
        await(screen::isFinishing);

        Got got = new Got();
        // Hands the screen's result code and intent to onActivityResultData, as a host's
        // onActivityResult would, so the outcome reaches a listener after all.
        RegistManager.onActivityResultData(RegistManager.REQUEST_CODE, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent(), got);
        assertNull(got.message, got.code);
        assertEquals(PHONE, got.result.getString("userid"));
        assertEquals("abc123", server.last("/sdk/regist").params.get("password"));
    }

    @Test
    public void emailCodeRegistersTheAddressAndAWrongCodeFails() throws Exception {
        RegistManager manager = RegistManager.getInstance(app, "1120", "secret");
        Got sent = new Got();
        manager.sendSmsCode(AccountType.EMAIL, "new@example.org", null, null, sent);
        assertNull(await(sent).message, sent.code);
        String code = server.getSmsCode("new@example.org");

        Got wrong = new Got();
        // Appending "0" guarantees a code that differs from the real one, so registration fails
        // with error 20216 and creates no user.
        manager.regist(AccountType.EMAIL, "new@example.org", "abc123", code + "0", wrong);
        assertEquals(20216, (int) await(wrong).code);

        Got got = new Got();
        // The correct code registers the address and signs in, storing the user id and sgid just
        // as phone registration does.
        manager.regist(AccountType.EMAIL, "new@example.org", "abc123", code, got);
        assertEquals("new@example.org", await(got).result.getString("userid"));
        assertEquals("new@example.org", LoginManagerFactory.getUserId(app));
        assertEquals(got.result.getString("sgid"), PreferenceUtil.getSgid(app));
    }

    @Test
    public void formatCheckAndErrorMessages() {
        RegistManager manager = RegistManager.getInstance(app, "1120", "secret");
        // A phone number must be exactly 11 digits: 10 fails on length, and 11 characters
        // containing a letter fail on content.
        assertEquals(RegistManager.ERROR_ACC_NULL, manager.formatCheck(FormatCheckType.PHONE, null));
        assertEquals(RegistManager.ERROR_ACC_LENGTH, manager.formatCheck(FormatCheckType.PHONE, "1234567890"));
        assertEquals(RegistManager.ERROR_ACC_CONTENT, manager.formatCheck(FormatCheckType.PHONE, "1234567890a"));
        assertEquals(-1, manager.formatCheck(FormatCheckType.PHONE, "12345678901"));
        // Password length must lie between 6 and 16 inclusive: 5 and 17 fail, while 6 and 16 pass.
        assertEquals(RegistManager.ERROR_PSW_NULL, manager.formatCheck(FormatCheckType.PASSWORD, null));
        assertEquals(RegistManager.ERROR_PSW_LENGTH, manager.formatCheck(FormatCheckType.PASSWORD, "abcde"));
        assertEquals(RegistManager.ERROR_PSW_LENGTH, manager.formatCheck(FormatCheckType.PASSWORD, "abcdefghijklmnopq"));
        assertEquals(-1, manager.formatCheck(FormatCheckType.PASSWORD, "abcdef"));
        assertEquals(-1, manager.formatCheck(FormatCheckType.PASSWORD, "abcdefghijklmnop"));
        // Only a null verify code fails; an empty one passes the format check.
        assertEquals(RegistManager.ERROR_VERIFYCODE_NULL, manager.formatCheck(FormatCheckType.VERIFYCODE, null));
        assertEquals(-1, manager.formatCheck(FormatCheckType.VERIFYCODE, ""));
        assertEquals(RegistManager.ERROR_ACC_NULL, manager.formatCheck(FormatCheckType.EMAIL, null));
        assertEquals(RegistManager.ERROR_ACC_CONTENT, manager.formatCheck(FormatCheckType.EMAIL, "not an email"));
        // An address without a dot after the @, such as a@b, fails the email check.
        assertEquals(RegistManager.ERROR_ACC_CONTENT, manager.formatCheck(FormatCheckType.EMAIL, "a@b"));
        assertEquals(-1, manager.formatCheck(FormatCheckType.EMAIL, "a@b.cn"));

        assertEquals("帐号为空", manager.getErrorMsg(RegistManager.ERROR_ACC_NULL));
        assertEquals("帐号不满足11位手机号码", manager.getErrorMsg(RegistManager.ERROR_ACC_LENGTH));
        assertEquals("个性帐号首字符不为小写字母", manager.getErrorMsg(RegistManager.ERROR_ACC_START));
        // ERROR_ACC_CONTENT shares its text with ERROR_ACC_LENGTH, and the success value -1 maps
        // to an empty string.
        assertEquals("帐号不满足11位手机号码", manager.getErrorMsg(RegistManager.ERROR_ACC_CONTENT));
        assertEquals("密码为空", manager.getErrorMsg(RegistManager.ERROR_PSW_NULL));
        assertEquals("密码位数不满足6--16", manager.getErrorMsg(RegistManager.ERROR_PSW_LENGTH));
        assertEquals("验证码为空", manager.getErrorMsg(RegistManager.ERROR_VERIFYCODE_NULL));
        assertEquals("", manager.getErrorMsg(-1));
    }
}
