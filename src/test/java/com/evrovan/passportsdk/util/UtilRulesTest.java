/*
 * Robolectric tests that pin down exact results for the passport SDK's helpers: the listener that
 * enables a button from form fields, Utils4UI formatting, hashing and aspect-ratio sizing,
 * CommonUtil format checks, ConfigUtils argument checks and NetworkUtil's connection type. Each
 * test calls the helpers directly with fixed inputs.
 */
package com.evrovan.passportsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    /**
     * Opaque ARGB text colours the listener is expected to give a disabled and an enabled button.
     */
    private static final int DISABLED = 0xFF9E9E9E;
    private static final int ENABLED = 0xFF1E88E5;

    @Test
    public void editTextListenerEnablesButtonOnlyWhenAllFilledAndChecked() {
        Application app = RuntimeEnvironment.getApplication();
        EditText account = new EditText(app);
        EditText password = new EditText(app);
        TextView button = new TextView(app);
        CheckBox agree = new CheckBox(app);
        // The listener is attached to account only, so the button state is recomputed only when
        // account's text changes. That is why the steps below set account again after changing
        // password or the checkbox. The last argument caps account at 5 characters.
        account.addTextChangedListener(ViewUtil.getNewEditTextListener(account,
                new EditText[]{password}, new TextView[]{button}, agree, 5));

        account.setText("abc");
        assertFalse(button.isEnabled());
        assertEquals(DISABLED, button.getCurrentTextColor());

        password.setText("pw");
        // The cap of 5 cuts "abcdefgh" to "abcde", and the unchecked box keeps the button off.
        account.setText("abcdefgh");
        assertEquals("abcde", account.getText().toString());
        assertFalse(button.isEnabled());

        agree.setChecked(true);
        account.setText("abc");
        assertTrue(button.isEnabled());
        assertEquals(ENABLED, button.getCurrentTextColor());

        account.setText("");
        assertFalse(button.isEnabled());
        assertEquals(DISABLED, button.getCurrentTextColor());
    }

    @Test
    public void utils4UIFormatsAndHashes() throws Exception {
        // 1536 / 1024 = 1.5 gives "1.5K"; 1048576 is 1024 × 1024 and gives "1M" with no ".0".
        assertEquals("1.5K", Utils4UI.formatSize(1536));
        assertEquals("1M", Utils4UI.formatSize(1048576));
        // Up to 9999 the count is shown as it is. 12345 / 10000 truncates to 1 ten-thousand unit,
        // 12345678 to 1234, and 123456789 reaches the hundred-million unit as 1.
        assertEquals("9999人安装", Utils4UI.formatNum(9999));
        assertEquals("1万人安装", Utils4UI.formatNum(12345));
        assertEquals("1234万人安装", Utils4UI.formatNum(12345678));
        assertEquals("1亿人安装", Utils4UI.formatNum(123456789));
        // The argument is read as seconds since the epoch; read as milliseconds, it would fall
        // within the first weeks after the epoch.
        assertEquals("2023-11-15", Utils4UI.formatTime(1700049600L)); // noon UTC: same day in every zone within 11 h
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils4UI.md5s("abc"));

        File file = File.createTempFile("md5", ".txt");
        Files.write(file.toPath(), "abc".getBytes("UTF-8"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils4UI.getFileMD5FromPath(null, file.getPath()));
        file.delete();
        assertEquals("", Utils4UI.getFileMD5FromPath(null, file.getPath()));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void sizesFollowTheScreensAspectRatio() { // 1080 x 1920
        Application app = RuntimeEnvironment.getApplication();
        // Width is height scaled by 1080 / 1920, so 960 gives 540, and height is width scaled
        // back, so 540 gives 960.
        assertEquals(540, Utils4UI.getWidthByHeight(app, 960));
        assertEquals(960, Utils4UI.getHeightByWidth(app, 540));
    }

    @Test
    public void commonUtilChecks() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CommonUtil.String2MD5("abc"));
        assertEquals("615db57aa314529aaa0fbe95b3e95bd3", CommonUtil.String2MD5("张三")); // MD5 of its UTF-8 bytes
        // An address with dots, a hyphen, an underscore and @ is accepted, while a space is
        // refused. A phone number needs 11 digits, so 10 digits or a letter fail.
        assertTrue(CommonUtil.checkAccountFormat("alice.b-1_x@example.com"));
        assertFalse(CommonUtil.checkAccountFormat("alice b"));
        assertTrue(CommonUtil.checkPhoneFormat("13800138000"));
        assertFalse(CommonUtil.checkPhoneFormat("1380013800"));
        assertFalse(CommonUtil.checkPhoneFormat("1380013800a"));
        assertTrue(CommonUtil.isNumeric("0123"));
        assertFalse(CommonUtil.isNumeric("12.3"));
    }

    @Test
    public void checkArgsRefusesNullAndEmptyUnlessChecksAreOff() {
        // Arguments after the method name are checked in order. The failure message names the
        // method and the zero-based index of the first null or empty one, here "" at index 1.
        ConfigUtils.checkArgs("login", "client", 7);
        try {
            ConfigUtils.checkArgs("login", "client", "");
            fail();
        } catch (RuntimeException e) {
            assertEquals("PassportSdk:login arg is null, index=1", e.getMessage());
        }
        // Checks are global: once turned off, a null no longer throws. The finally turns them back
        // on so later tests run with them even if the call fails.
        ConfigUtils.setCheckStatus(false);
        try {
            ConfigUtils.checkArgs("login", (Object) null);
        } finally {
            ConfigUtils.setCheckStatus(true);
        }
    }

    @Test
    public void netTypePrefersWifiThenMobile() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Wi-Fi wins while both are connected. Mobile is reported only once Wi-Fi is down, and an
        // empty string when neither is connected or the context is null.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, true));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, true));
        assertEquals("wifi", NetworkUtil.getNetType(app));
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, false));
        assertEquals("mobile", NetworkUtil.getNetType(app));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, false));
        assertEquals("", NetworkUtil.getNetType(app));
        assertEquals("", NetworkUtil.getNetType(null));
    }

    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
