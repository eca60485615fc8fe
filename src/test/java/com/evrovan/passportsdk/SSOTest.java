/*
 * Tests single sign-on with the account of another app through that app's PassportService.
 * installOtherApp attaches a real PassportService to a context whose preference names carry a
 * package prefix, so each simulated app keeps its own user info. It then registers that service's
 * binder with Robolectric for the ACTION intent of the package. useApps tells LoginManagerFactory
 * which packages to ask. SSOManager.fastLogin queries them, shows SSOActivity for confirmation,
 * and on confirm signs in at the PassportServer.
 */
package com.evrovan.passportsdk;

import static com.evrovan.passportsdk.PassportTestSupport.entity;
import static com.evrovan.passportsdk.PassportTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.passportsdk.activity.SSOActivity;
import com.evrovan.passportsdk.codec.EncryptTool;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.service.PassportService;
import com.evrovan.passportsdk.util.EnOrDecryped;
import com.evrovan.passportsdk.util.PreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.passport.PassportServer;

/** Sign-in with the account of another app that holds the SDK (its PassportService), end to end. */
@RunWith(RobolectricTestRunner.class)
public class SSOTest {

    /**
     * bindFor and onBind both use this action, and a binding matches only an Intent with this
     * action and the package.
     */
    private static final String ACTION = "com.evrovan.passport.service.aidl";

    private PassportServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // UserInfoManager is reset before use, so it takes this test's application.
        PassportTestSupport.forget(UserInfoManager.class);
        server = startServer(PassportSessionTest.CLIENT, PassportSessionTest.SECRET);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        SSOManager.getInstance(app, null, null).destroy();
        server.stop();
    }

    /** The other app signs in with its own client id; it keeps the user JSON it got. */
    private JSONObject otherAppLogin() throws Exception {
        // A second client 3001 is registered, so the other app's session comes from a login the
        // SDK under test never made.
        server.addClient("3001", "other");
        server.addAccount("friend@sogou.com", "pw1234");
        HttpURLConnection c = (HttpURLConnection) new URL(PassportInternalConstant.PASSPORT_URL_LOGIN).openConnection();
        c.setDoOutput(true);
        // The form body is URL-encoded, so the @ in the user name is sent as %40.
        c.getOutputStream().write("client_id=3001&username=friend%40sogou.com&password=pw1234".getBytes("UTF-8"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = c.getInputStream();
        for (int b; (b = in.read()) >= 0; ) {
            body.write(b);
        }
        // The data object of the answer is the user JSON that the other app stores.
        return new JSONObject(body.toString("UTF-8")).getJSONObject("data");
    }

    /** Another app's PassportService, with preferences of its own, bound for its package's intent. */
    private void installOtherApp(final String pkg, String userJson) throws Exception {
        // Prefixing every preference name gives each package its own SharedPreferences inside one
        // test application, and the host app's own preferences stay empty.
        ContextWrapper otherContext = new ContextWrapper(app) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences(pkg + "." + name, mode);
            }
        };
        PassportService service = new PassportService();
        // attachBaseContext is protected, so reflection attaches the other app's context; this
        // must happen before onCreate, which would otherwise run without a base context.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(service, otherContext);
        service.onCreate();
        if (userJson != null) {
            // With userJson null, that app has no signed-in user to offer.
            PreferenceUtil.setUserinfo(otherContext, userJson);
        }
        bindFor(pkg, service.onBind(new Intent(ACTION)));
    }

    private void bindFor(String pkg, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage(pkg),
                new ComponentName(pkg, PassportService.class.getName()), binder);
    }

    private void useApps(String... packages) {
        UserEntity entity = entity(PassportSessionTest.CLIENT, PassportSessionTest.SECRET);
        entity.setSsoAppList(new ArrayList<String>(Arrays.asList(packages)));
        LoginManagerFactory.getInstance(app).setUserEntity(entity);
    }

    @Test
    public void passportServiceAnswersWithEncryptedUserInfo() throws Exception {
        // This service belongs to the test app itself and is built through Robolectric's service
        // lifecycle.
        IBinder binder = Robolectric.buildService(PassportService.class).create().get().onBind(new Intent(ACTION));
        final Object[] answer = new Object[2];
        Messenger reply = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer[0] = msg.what;
                answer[1] = msg.getData().getString("userinfo");
            }
        });
        // A message with what 1 asks for the user; the answer goes to replyTo. It carries what 0
        // and no userinfo when nothing is stored, and what 1 with the encrypted JSON otherwise.
        Message ask = Message.obtain(null, 1);
        ask.replyTo = reply;
        new Messenger(binder).send(ask);
        // Idling the main looper delivers both the request to the service and its reply to the
        // handler.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, answer[0]);
        assertNull(answer[1]);

        PreferenceUtil.setUserinfo(app, "{\"sgid\":\"sg1\",\"userid\":\"me@sogou.com\"}");
        ask = Message.obtain(null, 1);
        ask.replyTo = reply;
        new Messenger(binder).send(ask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answer[0]);
        // The plain user id must not appear in the answer, while decryptString gives back the
        // stored JSON exactly.
        assertFalse(((String) answer[1]).contains("sogou.com"));
        assertEquals("{\"sgid\":\"sg1\",\"userid\":\"me@sogou.com\"}", EncryptTool.decryptString((String) answer[1]));
    }

    @Test
    public void fastLoginTakesAccountOfAnotherApp() throws Exception {
        JSONObject other = otherAppLogin();
        // The app without a user comes first in the list, so fastLogin must pass over it and take
        // the account of com.other.app.
        installOtherApp("com.other.empty", null);
        installOtherApp("com.other.app", other.toString());
        useApps("com.other.empty", "com.other.app");

        Got got = new Got();
        SSOManager.getInstance(app, PassportSessionTest.CLIENT, PassportSessionTest.SECRET).fastLogin(got);
        // Idling lets the services answer before the test checks that SSOActivity was started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SSOActivity.class.getName(), started.getComponent().getClassName());

        SSOActivity screen = Robolectric.buildActivity(SSOActivity.class, started).setup().get();
        // The content view's first child is the screen layout: its first child shows the name
        // asserted here, and a click on its last child confirms.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("friend", ((TextView) layout.getChildAt(0)).getText().toString());
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        got.await();

        assertNull(got.message, got.code);
        String sgid = got.result.getString("sgid");
        // The SDK gets a new sgid of its own instead of reusing the other app's sgid.
        assertNotEquals(other.getString("sgid"), sgid);
        assertTrue(server.isSgidValid(sgid));
        assertEquals("friend@sogou.com", LoginManagerFactory.getUserId(app));
        assertEquals(sgid, PreferenceUtil.getSgid(app));
        assertEquals(got.result.toString(), PreferenceUtil.getUserinfo(app));
        assertTrue(screen.isFinishing());
        PassportServer.Request check = server.last("/sdk/sso/checkapp");
        // sign decrypts with this app's secret to fields split on |: the client id, this app's
        // package name, and at index 3 the ct sent with the check.
        String[] signed = EnOrDecryped.decryptSSO(check.params.get("sign"), PassportSessionTest.SECRET).split("\\|");
        assertEquals(PassportSessionTest.CLIENT, signed[0]);
        assertEquals(app.getPackageName(), signed[1]);
        assertEquals(check.params.get("ct"), signed[3]);
    }

    @Test
    public void fastLoginWithoutUserOrConfirmFails() throws Exception {
        installOtherApp("com.other.empty", null);
        useApps("com.other.empty");
        Got none = new Got();
        SSOManager.getInstance(app, PassportSessionTest.CLIENT, PassportSessionTest.SECRET).fastLogin(none);
        // The only app offered has no user, so the login fails with ERR_CODE_USERINFO_NO_CONTENT
        // and no screen is started.
        assertEquals(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, (int) none.await().code);

        installOtherApp("com.other.app", otherAppLogin().toString());
        useApps("com.other.app");
        Got cancel = new Got();
        SSOManager.getInstance(app, null, null).fastLogin(cancel);
        shadowOf(Looper.getMainLooper()).idle();
        SSOActivity screen = Robolectric.buildActivity(SSOActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        // Back on the confirmation screen reports ERR_CODE_LOGIN_CANCEL without await, finishes
        // the screen and stores no sgid.
        screen.onBackPressed();
        assertEquals(PassportConstant.ERR_CODE_LOGIN_CANCEL, (int) cancel.code);
        assertTrue(screen.isFinishing());
        assertNull(PreferenceUtil.getSgid(app));
    }
}
