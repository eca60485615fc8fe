package com.evrovan.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.passportsdk.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import stubs.passport.PassportServer;
import stubs.stats.StatsServer;

/**
 * Runs the example app under Robolectric against the passport and statistics stand-ins, with a
 * user's hands: it types an account on the SDK's login screen and presses login.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        PassportServer passport = new PassportServer().start();
        passport.addClient(MainActivity.CLIENT_ID, MainActivity.CLIENT_SECRET);
        passport.addAccount("demo@example.com", "demo123");
        StatsServer stats = StatsServer.start();
        Field baseUrl = Class.forName("com.evrovan.plus.report.BaseReporter").getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        baseUrl.set(null, stats.url());
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = shadowOf(main).getNextStartedActivity();
            Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
            System.out.println("[example] login screen: " + login.getClass().getSimpleName());
            ((TextView) find(login.getWindow().getDecorView(), "手机号/邮箱/用户名")).setText("demo@example.com");
            ((TextView) find(login.getWindow().getDecorView(), "密码")).setText("demo123");
            find(login.getWindow().getDecorView(), "登录").performClick();

            TextView output = (TextView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < 1000 && !output.getText().toString().contains("logged out"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("[example] the app shows:\n" + output.getText());
            System.out.println("[example] passport stand-in received: " + passport.requests);
            assertTrue(output.getText().toString().contains("logged out"));
        } finally {
            passport.stop();
            stats.close();
        }
    }

    /** The view showing this text or hint, as a user sees it. */
    private static View find(View view, String text) {
        if (view instanceof TextView && (text.equals(String.valueOf(((TextView) view).getText()))
                || text.equals(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
