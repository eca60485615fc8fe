/*
 * Drives ApiRequest two ways: against a stub passport server started for each test, and with
 * canned bodies fed straight into onResponse. Both check which code and message reach the
 * listener. Got records either the result or the failure code and message, and send() blocks on
 * await() until one arrives. The last test pins how CommonUtil builds its MD5 signature: the
 * params are joined in map order and the secret is appended.
 */
package com.evrovan.passportsdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrovan.passportsdk.Got;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.PassportInternalConstant;
import com.evrovan.passportsdk.PassportTestSupport;
import com.evrovan.passportsdk.util.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.LinkedHashMap;

import stubs.passport.PassportServer;

/** How ApiRequest turns the server's answers into listener calls; the order CommonUtil signs params in. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestRulesTest {

    private PassportServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The stub server is started for client "2001" with secret "s3cret";
        // answersFromServerReachListener shows that another client id such as "9999" is refused by
        // it.
        server = PassportTestSupport.startServer("2001", "s3cret");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a request whose client_id varies, sends it and waits on got.await(), so each
     * assertion sees a finished call.
     */
    private Got send(String url, String clientId) throws InterruptedException {
        Got got = new Got();
        ApiRequest request = new ApiRequest(app, url, 11, 0, got);
        request.addParam("client_id", clientId);
        request.addParam("mobile", "13800138000");
        request.execute();
        return got.await();
    }

    @Test
    public void answersFromServerReachListener() throws Exception {
        Got ok = send(PassportInternalConstant.PASSPORT_URL_GETVERIFYCODE, "2001");
        // On success no code is set; if one is, the assertion prints the listener's message to
        // show why.
        assertNull(ok.message, ok.code);
        assertEquals("13800138000", ok.result.getString("mobile"));

        Got refused = send(PassportInternalConstant.PASSPORT_URL_GETVERIFYCODE, "9999");
        assertEquals(10001, (int) refused.code);
        assertEquals("client_id无效", refused.message);

        // A path the server does not serve gives the HTTP status as the code, and the message is a
        // fixed prefix followed by the response body.
        Got notFound = send(PassportInternalConstant.PASSPORT_URL_BASE + "/nothing", "2001");
        assertEquals(404, (int) notFound.code);
        assertEquals("请求失败---not found", notFound.message);

        // Both Wi-Fi and mobile are marked disconnected, so ApiRequest's connectivity check fails
        // before any connection is attempted.
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                    true, NetworkInfo.State.DISCONNECTED));
        }
        // Counting the server's requests before and after shows that the offline request never
        // left the device. The code is read right after execute() with no await, so this refusal
        // reaches the listener synchronously.
        int sent = server.requests.size();
        Got offline = new Got();
        new ApiRequest(app, PassportInternalConstant.PASSPORT_URL_GETVERIFYCODE, 11, 0, offline).execute();
        assertEquals(PassportConstant.ERR_CODE_NO_NETWORK, (int) offline.code);
        assertEquals(sent, server.requests.size());
    }

    @Test
    public void malformedAnswersGiveTheirCodes() {
        // Each row is a 200 body and the code it must map to: an empty body, non-JSON, JSON
        // without status, an empty status, a non-numeric status and status "0".
        String[][] cases = {
                {"", "-3"},
                {"<html>", "-5"},
                {"{\"statusText\":\"x\"}", String.valueOf(PassportConstant.ERR_CODE_RESULT_FORMAT)},
                {"{\"status\":\"\"}", String.valueOf(PassportConstant.ERR_CODE_RESULT_FORMAT)},
                {"{\"status\":\"ok\"}", "-11"},
                {"{\"status\":\"0\"}", "-5"},
        };
        for (String[] c : cases) {
            Got got = new Got();
            ApiRequest answered = new ApiRequest(app, "http://unused", 11, 0, got);
            // Calling onResponse directly skips the network, so the URL is never contacted and the
            // listener runs on this thread.
            answered.onResponse(200, c[0]);
            // The body is the assertion message, so a failure names its own case.
            assertEquals(c[0], Integer.valueOf(c[1]), got.code);
        }
    }

    @Test
    public void paramsAreSignedInInsertionOrder() {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("client_id", "2001");
        params.put("instance_id", "i1");
        params.put("sgid", "sg");
        // The expected signature joins key=value pairs with '&' in insertion order, then appends
        // '&' and the secret, and hashes the result with String2MD5.
        assertEquals(CommonUtil.String2MD5("client_id=2001&instance_id=i1&sgid=sg&s3cret"),
                CommonUtil.getParamsMD5(params, "s3cret"));

        LinkedHashMap<String, String> reordered = new LinkedHashMap<String, String>();
        reordered.put("sgid", "sg");
        reordered.put("client_id", "2001");
        reordered.put("instance_id", "i1");
        // The same pairs in another order give another hash, so the map's iteration order, not
        // sorted keys, decides the signature.
        assertNotEquals(CommonUtil.getParamsMD5(params, "s3cret"), CommonUtil.getParamsMD5(reordered, "s3cret"));
    }
}
