/*
 * Checks the start-up order an app follows: SogouPlus gets an app id and a channel before onCreate
 * and then reports itself initialized, and only after that does LoginManagerFactory build a SOGOU
 * manager from a UserEntity holding a client id and secret, which must come back as a
 * SogouLoginManager.
 */
package com.evrovan.passportsdk;

import android.app.Application;

import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.plus.SogouPlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** Starts the SDK as an app does: SogouPlus first, then a login manager from the factory. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    @Test
    public void appStartsStatisticsAndGetsTheSogouManager() {
        Application app = RuntimeEnvironment.getApplication();
        SogouPlus.setAppId("1001");
        SogouPlus.setChannel("test");
        SogouPlus.onCreate(app);
        assertTrue(SogouPlus.hasInitialized());

        UserEntity entity = new UserEntity();
        entity.setClientId("1100");
        entity.setClientSecret("secret");
        ILoginManager manager = LoginManagerFactory.getInstance(app)
                .createLoginManager(app, entity, LoginManagerFactory.ProviderType.SOGOU);
        assertTrue(manager instanceof SogouLoginManager);
        // The manager is destroyed at the end, as the other tests do in their @After methods, so
        // it does not carry into later tests.
        manager.destroy();
    }
}
