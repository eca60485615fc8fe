/*
 * Tests a Huawei sign-in against a PassportServer started for each test, then what the resulting
 * session offers: cached and fresh user info, sgid checks, the stored UserInfo, and logout through
 * every kind of login manager. setUp resets the UserInfoManager singleton so it takes this test's
 * application. tearDown destroys every manager collected in managers, then stops the server.
 * huawei() builds a manager on each call and registers it for teardown. huaweiLogin waits for the
 * answer and fails on any error code.
 */
package com.evrovan.passportsdk;

import static com.evrovan.passportsdk.PassportTestSupport.entity;
import static com.evrovan.passportsdk.PassportTestSupport.host;
import static com.evrovan.passportsdk.PassportTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.evrovan.passportsdk.LoginManagerFactory.ProviderType;
import com.evrovan.passportsdk.entity.HuaWeiEntity;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.entity.UserInfo;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.plus.SogouPlus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.passport.PassportServer;

/** A session after a sign-in (Huawei): user info, sgid checks at the server, logout of each manager. */
@RunWith(RobolectricTestRunner.class)
public class PassportSessionTest {

    /**
     * SSOTest reuses CLIENT and SECRET, so both test classes register the same client at the
     * server.
     */
    static final String CLIENT = "2001";
    static final String SECRET = "s3cret";

    private PassportServer server;
    private Application app;
    private Activity host;
    private final ArrayList<ILoginManager> managers = new ArrayList<ILoginManager>();

    @Before
    public void setUp() throws Exception {
        // This must run before anything touches UserInfoManager; otherwise the instance from an
        // earlier test keeps that test's application.
        PassportTestSupport.forget(UserInfoManager.class);
        server = startServer(CLIENT, SECRET);
        app = RuntimeEnvironment.getApplication();
        host = host();
    }

    @After
    public void tearDown() {
        for (ILoginManager manager : managers) {
            manager.destroy();
        }
        server.stop();
    }

    private HuaWeiLoginManager huawei() {
        HuaWeiEntity entity = new HuaWeiEntity();
        entity.setUid("hw-42");
        entity.setAccessToken("hwtoken");
        entity.setUniqname("华为用户");
        HuaWeiLoginManager manager = HuaWeiLoginManager.getInstance(app, "hwapp", CLIENT, SECRET, entity);
        managers.add(manager);
        return manager;
    }

    private JSONObject huaweiLogin() throws Exception {
        Got got = new Got();
        huawei().login(host, null, got, false);
        // assertNull passes code as the failure text, so a refused login fails with the server's
        // error code in the report.
        assertNull(got.await().message, got.code);
        return got.result;
    }

    @Test
    public void huaweiLoginSignsInAtAuthHuaweiAndKeepsUidAsOpenId() throws Exception {
        JSONObject user = huaweiLogin();

        // server.last gives the latest request to that path; params keeps the order of sending,
        // which subList(0, 9) compares.
        PassportServer.Request sent = server.last("/sdk/auth/huawei");
        // the server checked code over the six params before it; uniqname and third_appid follow unsigned
        assertEquals(Arrays.asList("access_token", "client_id", "expires_in", "instance_id", "isthird", "openid",
                "code", "uniqname", "third_appid"), new ArrayList<String>(sent.params.keySet()).subList(0, 9));
        assertEquals("hwtoken", sent.params.get("access_token"));
        assertEquals("华为用户", sent.params.get("uniqname"));
        assertEquals("hwapp", sent.params.get("third_appid"));
        assertEquals("华为用户", user.getString("uniqname"));
        assertTrue(server.isSgidValid(user.getString("sgid")));
        // The Huawei uid from the entity, not a value from the server, becomes the stored
        // third-party open id.
        assertEquals("hw-42", PreferenceUtil.getThirdPartOpenId(app));
        assertEquals(user.toString(), PreferenceUtil.getUserinfo(app));

        // a known Huawei user with another token is refused
        server.addThirdPartyUser("huawei", "hw-42", "othertoken", null);
        Got refused = new Got();
        huawei().login(host, null, refused, false);
        assertEquals(10006, (int) refused.await().code);
    }

    @Test
    public void afterLoginUserInfoAndSgidChecksAtServer() throws Exception {
        JSONObject user = huaweiLogin();
        String sgid = user.getString("sgid");
        ILoginManager manager = huawei();

        Got local = new Got();
        // getUserInfo answers from stored data before returning, which is why local.result is read
        // without await.
        manager.getUserInfo(local);
        assertEquals(user.toString(), local.result.toString());
        assertEquals("hw-42", manager.getThirdPartOpenId());
        assertEquals(sgid, manager.getSgid());
        assertEquals(user.getString("userid"), LoginManagerFactory.getUserId(app));

        Got info = new Got();
        // The requested fields go to the server joined by commas, as the next assertion checks.
        manager.requestUserInfo(new String[]{"uniqname", "gender"}, info);
        assertNull(info.await().message, info.code);
        assertEquals("华为用户", info.result.getString("uniqname"));
        PassportServer.Request sent = server.last("/sdk/getuserinfo");
        assertEquals("uniqname,gender", sent.params.get("fields"));
        // code is the MD5 of the instance id, client id, secret and the ct sent in the same
        // request, concatenated in that order.
        assertEquals(CommonUtil.String2MD5(MobileUtil.getInstanceId(app) + CLIENT + SECRET + sent.params.get("ct")),
                sent.params.get("code"));
        // The fresh answer from the server replaces the user info stored at login.
        assertEquals(info.result.toString(), PreferenceUtil.getUserinfo(app));

        Got verified = new Got();
        // A null sgid makes the manager verify its own stored sgid, which the server then
        // receives.
        manager.verifySgid(null, verified);
        assertEquals(sgid, verified.await().result.getString("sgid"));
        assertEquals(sgid, server.last("/sdk/verifysgid").params.get("sgid"));
        Got unknown = new Got();
        // An sgid the server never issued is refused with code 10009.
        manager.verifySgid("0000", unknown);
        assertEquals(10009, (int) unknown.await().code);

        UserInfo stored = UserInfoManager.getInstance(app).readUserInfo();
        assertEquals(sgid, stored.getSgid());
        assertEquals(user.getString("userid"), stored.getUserId());
        assertEquals("华为用户", stored.getUniqName());
        assertEquals(user.getString("large_avatar"), stored.getAvatarUrl());
        assertEquals(app.getPackageName(), stored.getPackageName());
        assertTrue(stored.getInfoTime() > 0);
        UserInfo parsed = UserInfoManager.parseUserInfo(user.toString());
        assertEquals(sgid, parsed.getSgid());
        assertEquals("huawei", parsed.getAccountType());
        // An empty string parses to null rather than to an empty UserInfo.
        assertNull(UserInfoManager.parseUserInfo(""));
    }

    @Test
    public void logoutOfEachManagerTellsServerAndClearsSession() throws Exception {
        // The QQ, QQ wap and Weibo app ids let the factory build those managers next to SOGOU,
        // BAIDU and RENREN.
        UserEntity entity = entity(CLIENT, SECRET);
        entity.setQqMobileAppId("qq123");
        entity.setQqWapAppId("qqwap123");
        entity.setWeiboMobileAppId("wb123");
        LoginManagerFactory factory = LoginManagerFactory.getInstance(app);
        ArrayList<ILoginManager> loggingOut = new ArrayList<ILoginManager>();
        for (ProviderType type : new ProviderType[]{ProviderType.SOGOU, ProviderType.QQ, ProviderType.WEIBO,
                ProviderType.QQWAP, ProviderType.BAIDU, ProviderType.RENREN}) {
            loggingOut.add(factory.createLoginManager(app, entity, type));
        }
        loggingOut.add(FacebookLoginManager.getInstance(app, CLIENT, SECRET, "fb123"));
        loggingOut.add(huawei());
        managers.addAll(loggingOut);

        // Each round signs in again through Huawei, so every manager logs out a session it did not
        // create itself.
        for (ILoginManager manager : loggingOut) {
            String sgid = huaweiLogin().getString("sgid");
            assertEquals(sgid, SogouPlus.getSgId());

            manager.logout();

            assertNull(PreferenceUtil.getUserinfo(app));
            assertNull(PreferenceUtil.getSgid(app));
            assertNull(PreferenceUtil.getThirdPartOpenId(app));
            assertNull(SogouPlus.getUserId());
            // After logout the user id reads as an empty string, while the other stored values
            // read as null.
            assertEquals("", LoginManagerFactory.getUserId(app));
            // the server ends the sgid only when code signs client_id, instance_id and sgid in that order
            for (int i = 0; i < 500 && server.isSgidValid(sgid); i++) {
                Thread.sleep(10);
            }
            String name = manager.getClass().getSimpleName();
            // The manager's class name is the failure text, so a failing round shows which manager
            // did not end the session.
            assertFalse(name, server.isSgidValid(sgid));
            PassportServer.Request sent = server.last("/sdk/logout");
            assertEquals(name, Arrays.asList("client_id", "instance_id", "sgid", "code"),
                    new ArrayList<String>(sent.params.keySet()).subList(0, 4));
            assertEquals(MobileUtil.getInstanceId(app), sent.params.get("instance_id"));
        }
    }
}
