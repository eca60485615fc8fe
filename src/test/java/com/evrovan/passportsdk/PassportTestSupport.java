/*
 * Static helpers for the passport tests. They start a PassportServer with one registered client,
 * build a started host Activity and a UserEntity, and make provider apps appear installed in
 * Robolectric's package manager. They also declare the app's WXEntryActivity and launch it with an
 * answer, and reset singletons through their private static instance field. forget and
 * shareFactory must run before the singleton concerned is first used in a test, or it keeps the
 * earlier application.
 */
package com.evrovan.passportsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.share.ShareManagerFactory;
import com.evrovan.passportsdk.wxapi.WXEntryActivity;
import com.evrovan.plus.SogouPlus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;

import stubs.passport.PassportServer;

/** Test support for the passport tests: the stand-in, a host screen, the providers' apps, fresh singletons. */
public class PassportTestSupport {

    /** The passport stand-in, started, with the app's client registered. */
    public static PassportServer startServer(String clientId, String secret) throws IOException {
        // start() returns the server itself, so the client can be added straight away.
        PassportServer server = new PassportServer().start();
        server.addClient(clientId, secret);
        return server;
    }

    /** A started screen of the app to log in or share from. */
    public static Activity host() {
        // setup() takes the activity through create, start and resume, so it can start other
        // screens for results.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static UserEntity entity(String clientId, String secret) {
        UserEntity entity = new UserEntity();
        entity.setClientId(clientId);
        entity.setClientSecret(secret);
        return entity;
    }

    /** Installs a provider's app known by its version name (QQ, WeChat). */
    public static void install(String packageName, String versionName) {
        // Only the version name is set here; versionCode stays 0.
        install(packageName, versionName, 0);
    }

    /** Installs a provider's app known by its version code (Weibo, Facebook). */
    public static void install(String packageName, int versionCode) {
        // versionName stays null for apps checked by version code.
        install(packageName, null, versionCode);
    }

    private static void install(String packageName, String versionName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Tests call this again with a newer version for the same package, for example WeChat
        // 4.5.1 then 4.6.0, to change what the SDK sees as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The test app declares its WXEntryActivity, as ConfigUtils requires of an app using WeChat. */
    public static void declareWXEntryActivity(Application app) {
        ActivityInfo entry = new ActivityInfo();
        entry.name = WXEntryActivity.class.getName();
        entry.packageName = app.getPackageName();
        // addOrUpdateActivity makes the package manager list WXEntryActivity as an activity of the
        // test app's own package.
        shadowOf(app.getPackageManager()).addOrUpdateActivity(entry);
    }

    /** WeChat answers a login the way it answers an app: it starts the app's WXEntryActivity. */
    public static void weChatAnswersLogin(Application app, int errCode, String url) {
        // errCode is passed on unchanged, so tests can send success, denial or cancel.
        Intent answer = new Intent().setClassName(app, WXEntryActivity.class.getName())
                .putExtra("_wxapi_command_type", 1).putExtra("_wxapi_baseresp_errcode", errCode);
        // The url extra is left out when it is null, as in the denial and cancel cases.
        if (url != null) {
            answer.putExtra("_wxapi_sendauth_resp_url", url);
        }
        // Building and setting up WXEntryActivity with this Intent runs its creation with the
        // answer, the same way a launch by WeChat would.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
    }

    /** These singletons keep the first application they saw; each test runs with a new one. */
    public static void forget(Class<?>... singletons) throws Exception {
        for (Class<?> c : singletons) {
            // getDeclaredField throws if a class has no field named instance, which fails the
            // calling test; set(null, null) clears the static field.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Starts statistics as an app does, then a ShareManagerFactory of this test's application. */
    public static ShareManagerFactory shareFactory(Application app) throws Exception {
        // App id and channel are set before onCreate, the order in which an app starts statistics.
        SogouPlus.setAppId("1001");
        SogouPlus.setChannel("test");
        SogouPlus.onCreate(app);
        // The factory is reset after SogouPlus starts, so the new instance is built with this
        // test's application.
        forget(ShareManagerFactory.class);
        return ShareManagerFactory.getInstance(app);
    }
}
