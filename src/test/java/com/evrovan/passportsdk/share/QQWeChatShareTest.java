/*
 * Exercises QQ, Qzone and WeChat sharing under Robolectric. Managers come from a
 * ShareManagerFactory, and the provider apps are installed as packages with a version. Each test
 * reads the intents the SDK started to see what would reach the provider, then plays the
 * provider's answer back. QQ goes from the host activity to QQShareAssistActivity, started for
 * result, which then starts QQ for result. WeChat is started straight from the application and
 * answers by starting WXEntryActivity. A stub stats server collects the share events the SDK
 * reports, so that their count and provider can be checked.
 */
package com.evrovan.passportsdk.share;

import static com.evrovan.passportsdk.PassportTestSupport.host;
import static com.evrovan.passportsdk.PassportTestSupport.install;
import static com.evrovan.passportsdk.PassportTestSupport.shareFactory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.evrovan.passportsdk.Got;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.activity.QQShareAssistActivity;
import com.evrovan.passportsdk.prefs.LoginPrefs;
import com.evrovan.passportsdk.share.entity.AppidObject;
import com.evrovan.passportsdk.share.entity.QQShareObject;
import com.evrovan.passportsdk.share.entity.WeChatShareObject;
import com.evrovan.passportsdk.share.manager.IShareManager;
import com.evrovan.passportsdk.share.manager.IShareManager.ShareType;
import com.evrovan.passportsdk.wxapi.WXEntryActivity;
import com.evrovan.plus.report.PlusTestSupport;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.stats.StatsServer;

/** QQ, Qzone and WeChat sharing through ShareManagerFactory, the QQ share screen, the app's WXEntryActivity and the providers' apps. */
@RunWith(RobolectricTestRunner.class)
public class QQWeChatShareTest {

    private StatsServer stats;
    private Application app;
    private Activity host;
    private IShareManager qq;
    private IShareManager weChat;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh stats server, and PlusTestSupport is pointed at its URL, so event
        // records from one test never mix with another's.
        stats = StatsServer.start();
        PlusTestSupport.reset(stats.url());
        app = RuntimeEnvironment.getApplication();
        ShareManagerFactory factory = shareFactory(app);
        AppidObject qqId = new AppidObject();
        qqId.appid = "100294784";
        // Each manager is built with its own AppidObject; the QQ appid comes back later as the
        // key_appid extra sent to QQ.
        qq = factory.createShareManager(qqId, ShareManagerFactory.ProviderType.QQ);
        AppidObject wxId = new AppidObject();
        wxId.appid = "wx123";
        weChat = factory.createShareManager(wxId, ShareManagerFactory.ProviderType.WECHAT);
        host = host();
    }

    @After
    public void tearDown() throws Exception {
        // The managers are destroyed and pending reports settled while the stats server is still
        // open; it is closed last.
        qq.destroy();
        weChat.destroy();
        PlusTestSupport.settle();
        stats.close();
    }

    /**
     * Fills every field that any QQ share type might read, so each type finds what it needs and a
     * refusal test only has to clear one field.
     */
    private QQShareObject qqObject(ShareType type) {
        QQShareObject object = new QQShareObject();
        object.activity = host;
        object.shareType = type;
        object.title = "title";
        object.summary = "summary";
        object.targetUrl = "https://example.org/page";
        object.imageUrl = "/sdcard/a.jpg";
        object.audioUrl = "https://example.org/song.mp3";
        return object;
    }

    /** Shares to the point where QQShareAssistActivity has started and opened QQ (or not). */
    private QQShareAssistActivity startQQShare(QQShareObject object, Got got) {
        qq.share(object, got);
        // The assist screen must be started for result from the host with request code 6. It is
        // then built from that same intent, so it sees exactly what the manager put in.
        IntentForResult toAssist = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(QQShareAssistActivity.class.getName(), toAssist.intent.getComponent().getClassName());
        assertEquals(6, toAssist.requestCode);
        // setup() runs the activity through create, start and resume, and during that the assist
        // screen starts QQ for result when it can.
        return Robolectric.buildActivity(QQShareAssistActivity.class, toAssist.intent).setup().get();
    }

    @Test
    public void qqAndQzoneSharesReachQQAndSuccessIsReported() throws Exception {
        // QQ must be installed first; without it the manager refuses with ERR_CODE_NOT_INSTALL, as
        // the last test shows.
        install("com.tencent.mobileqq", "8.9.0");
        Object[][] cases = { // type, QQ's request code, req_type, a key the bundle carries
                {ShareType.SHARE_TO_QQ_TYPE_IMAGE_TEXT, 10103, 1, "targetUrl"},
                {ShareType.SHARE_TO_QQ_TYPE_IMAGE, 10103, 5, "imageLocalUrl"},
                {ShareType.SHARE_TO_QQ_TYPE_AUDIO, 10103, 2, "audio_url"},
                {ShareType.SHARE_TO_QQ_TYPE_APP, 10103, 6, "imageUrl"},
                {ShareType.SHARE_TO_QZONE_TYPE_IMAGE_TEXT, 10104, 1, "targetUrl"},
                {ShareType.SHARE_TO_QZONE_TYPE_APP, 10104, 6, "imageUrl"},
        };
        // Each round starts a share and reads the intent the assist screen sent to QQ. It checks
        // the request code, req_type and that type's key in key_params, then feeds back a success
        // and checks both the listener and that the screen finishes.
        for (Object[] c : cases) {
            Got got = new Got();
            QQShareAssistActivity assist = startQQShare(qqObject((ShareType) c[0]), got);
            IntentForResult toQQ = shadowOf(assist).getNextStartedActivityForResult();
            assertEquals("com.tencent.mobileqq", toQQ.intent.getComponent().getPackageName());
            assertEquals(c[1], toQQ.requestCode);
            Bundle params = toQQ.intent.getBundleExtra("key_params");
            assertEquals(c[2], params.getInt("req_type"));
            assertTrue(c[0] + " " + c[3], params.containsKey((String) c[3]));
            assertEquals("100294784", toQQ.intent.getStringExtra("key_appid"));

            // QQ's answer is a key_response JSON with ret 0; the listener's result then carries
            // ret equal to ERR_CODE_USER_SHARE_SUCC.
            shadowOf(assist).receiveResult(toQQ.intent, Activity.RESULT_OK, new Intent().putExtra("key_response", "{\"ret\":0}"));
            assertEquals(PassportConstant.ERR_CODE_USER_SHARE_SUCC, got.result.getInt("ret"));
            assertTrue(assist.isFinishing());
        }

        // Reports are sent in the background; settle() and await() wait until at least one event
        // record has arrived before the records are counted.
        PlusTestSupport.settle();
        stats.await("/api/v1/event", 1, 10_000);
        int reported = 0;
        for (JsonObject record : PlusTestSupport.records(stats, "/api/v1/event")) {
            JsonObject data = record.getAsJsonObject("data");
            // Only records whose data id is sg_passport_share are counted; any other events in the
            // log are skipped.
            if (data.has("id") && data.get("id").getAsString().equals("sg_passport_share")) {
                assertEquals("QQ", data.getAsJsonObject("attribs").get("provider").getAsString());
                reported++;
            }
        }
        // There is exactly one share event for each successful share, and each is tagged with
        // provider QQ.
        assertEquals(cases.length, reported);
    }

    @Test
    public void qqShareCancelFailureAndImageWithoutPathFail() {
        install("com.tencent.mobileqq", "8.9.0");
        Got cancel = new Got();
        QQShareAssistActivity assist = startQQShare(qqObject(ShareType.SHARE_TO_QQ_TYPE_IMAGE_TEXT), cancel);
        // A cancelled result with no data intent maps to ERR_CODE_USER_SHARE_CANCEL.
        shadowOf(assist).receiveResult(shadowOf(assist).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(PassportConstant.ERR_CODE_USER_SHARE_CANCEL, (int) cancel.code);

        Got failure = new Got();
        assist = startQQShare(qqObject(ShareType.SHARE_TO_QZONE_TYPE_APP), failure);
        // An OK result that carries key_error_code still fails the share, with QQ's own code and
        // message passed on unchanged.
        shadowOf(assist).receiveResult(shadowOf(assist).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("key_error_code", -30).putExtra("key_error_msg", "分享失败"));
        assertEquals(-30, (int) failure.code);
        assertEquals("分享失败", failure.message);

        Got noPath = new Got();
        QQShareObject image = qqObject(ShareType.SHARE_TO_QQ_TYPE_IMAGE);
        image.imageUrl = null;
        // An image share without a path is refused by the manager itself, synchronously, before
        // the assist screen would be started.
        qq.share(image, noPath);
        assertEquals(PassportConstant.ERR_CODE_QQ_PARAM_ERR, (int) noPath.code);
        assertNull(shadowOf(host).getNextStartedActivityForResult()); // nothing is opened
    }

    /**
     * Fills every WeChat field and sets scene to true; even so, the cases show that the app and
     * emoji types send scene 0.
     */
    private WeChatShareObject weChatObject(ShareType type) {
        WeChatShareObject object = new WeChatShareObject();
        object.shareType = type;
        object.text = "hello wechat";
        object.title = "title";
        object.description = "description";
        object.imageLocalPath = "/sdcard/a.jpg";
        object.musicUrl = "https://example.org/song.mp3";
        object.videoUrl = "https://example.org/clip.mp4";
        object.webpageUrl = "https://example.org/page";
        object.extInfo = "ext";
        object.emojiData = new byte[]{1, 2};
        object.thumbByte = new byte[]{3, 4};
        object.scene = true;
        return object;
    }

    /** WeChat answers the way it answers an app: it starts the app's WXEntryActivity. */
    private void weChatAnswers(int errCode) {
        // The extras mimic WeChat's response: command type 2 plus a base response error code and
        // error string.
        Intent answer = new Intent().setClassName(app, WXEntryActivity.class.getName())
                .putExtra("_wxapi_command_type", 2).putExtra("_wxapi_baseresp_errcode", errCode)
                .putExtra("_wxapi_baseresp_errstr", "code " + errCode);
        // Building and setting up WXEntryActivity with this intent delivers the answer to the SDK,
        // which passes it to the listener of the share just made.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
    }

    @Test
    public void weChatSharesSendTheirMessageToWeChat() {
        install("com.tencent.mm", "6.5.8");
        Object[][] cases = { // type, media object, a key it writes, scene sent
                {ShareType.SHARE_TO_WECHAT_TYPE_TEXT, "WXTextObject", "_wxtextobject_text", 1},
                {ShareType.SHARE_TO_WECHAT_TYPE_IMAGE, "WXImageObject", "_wximageobject_imagePath", 1},
                {ShareType.SHARE_TO_WECHAT_TYPE_MUSIC, "WXMusicObject", "_wxmusicobject_musicUrl", 1},
                {ShareType.SHARE_TO_WECHAT_TYPE_VIDEO, "WXVideoObject", "_wxvideoobject_videoUrl", 1},
                {ShareType.SHARE_TO_WECHAT_TYPE_WEBPAGE, "WXWebpageObject", "_wxwebpageobject_webpageUrl", 1},
                {ShareType.SHARE_TO_WECHAT_TYPE_APP, "WXAppExtendObject", "_wxappextendobject_extInfo", 0},
                {ShareType.SHARE_TO_WECHAT_TYPE_EMOJI, "WXEmojiObject", "_wxemojiobject_emojiData", 0},
        };
        for (Object[] c : cases) {
            Got got = new Got();
            weChat.share(weChatObject((ShareType) c[0]), got);
            // WeChat is started from the application context, not from an activity, so the intent
            // is read from the application's shadow.
            Intent sent = shadowOf(app).getNextStartedActivity();
            // At this point success only means the request went out; the listener must not have
            // received a code yet.
            assertNull(got.message, got.code);
            assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
            assertEquals(2, sent.getIntExtra("_wxapi_command_type", 0));
            // The identifier extra names the media object's class, and the key checked next shows
            // that this type's own field was written.
            assertEquals(c[1], sent.getStringExtra("_wxobject_identifier_"));
            assertTrue(c[0] + " " + c[2], sent.getExtras().get((String) c[2]) != null);
            assertEquals(c[3], sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        }
    }

    @Test
    public void weChatAnswersReachTheListenerThroughWXEntryActivity() throws Exception {
        install("com.tencent.mm", "6.5.8");
        int[][] cases = { // WeChat's errCode, what the listener gets (0: success)
                {0, 0},
                {-2, PassportConstant.ERR_CODE_USER_SHARE_CANCEL},
                {-4, PassportConstant.ERR_CODE_USER_SHARE_CANCEL},
                {-3, PassportConstant.ERR_CODE_USER_SHARE_FAIL},
                {-5, PassportConstant.ERR_CODE_USER_SHARE_FAIL},
        };
        for (int[] c : cases) {
            Got got = new Got();
            weChat.share(weChatObject(ShareType.SHARE_TO_WECHAT_TYPE_TEXT), got);
            // Each round answers the share it has just made, so the answer is matched to this
            // round's Got.
            weChatAnswers(c[0]);
            // Only row 0 expects success. Otherwise WeChat's errstr must come through unchanged as
            // the message alongside the mapped code.
            if (c[1] == 0) {
                assertEquals(PassportConstant.ERR_CODE_USER_SHARE_SUCC, got.result.getInt("ret"));
            } else {
                assertEquals(c[1], (int) got.code);
                assertEquals("code " + c[0], got.message);
            }
        }
    }

    @Test
    public void weChatRefusesMissingTextDescriptionImageOrThumbnail() {
        install("com.tencent.mm", "6.5.8");
        // The text type refuses both an empty text and a null description. The image type refuses
        // a missing path, and also a Bitmap that comes without thumbnail bytes.
        WeChatShareObject noText = weChatObject(ShareType.SHARE_TO_WECHAT_TYPE_TEXT);
        noText.text = "";
        WeChatShareObject noDescription = weChatObject(ShareType.SHARE_TO_WECHAT_TYPE_TEXT);
        noDescription.description = null;
        WeChatShareObject noImage = weChatObject(ShareType.SHARE_TO_WECHAT_TYPE_IMAGE);
        noImage.imageLocalPath = null;
        WeChatShareObject noThumb = weChatObject(ShareType.SHARE_TO_WECHAT_TYPE_IMAGE);
        noThumb.imageLocalPath = null;
        noThumb.imageBmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        noThumb.thumbByte = null;
        for (WeChatShareObject object : new WeChatShareObject[]{noText, noDescription, noImage, noThumb}) {
            Got got = new Got();
            weChat.share(object, got);
            assertEquals(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, (int) got.code);
            // Every refusal happens before WeChat is started, so no intent is sent to it.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void weChatRefusingTheRequestFailsTheShare() {
        install("com.tencent.mm", "6.5.8");
        shadowOf(app).checkActivities(true); // WeChat's screen cannot be started, so sendReq answers false
        Got got = new Got();
        weChat.share(weChatObject(ShareType.SHARE_TO_WECHAT_TYPE_TEXT), got);
        assertEquals(PassportConstant.ERR_CODE_USER_SHARE_FAIL, (int) got.code);
        assertEquals(0, new LoginPrefs(app).getWxReqType()); // no share is left pending
    }

    @Test
    public void withoutNetworkOrWithoutTheAppSharesAreRefused() {
        // Neither app is installed yet, so both managers refuse with ERR_CODE_NOT_INSTALL.
        Got qqGot = new Got();
        Got weChatGot = new Got();
        qq.share(qqObject(ShareType.SHARE_TO_QQ_TYPE_IMAGE_TEXT), qqGot);
        weChat.share(weChatObject(ShareType.SHARE_TO_WECHAT_TYPE_TEXT), weChatGot);
        assertEquals(PassportConstant.ERR_CODE_NOT_INSTALL, (int) qqGot.code);
        assertEquals(PassportConstant.ERR_CODE_NOT_INSTALL, (int) weChatGot.code);

        install("com.tencent.mobileqq", "8.9.0");
        install("com.tencent.mm", "6.5.8");
        // With both apps installed but the default network inactive, both managers refuse with
        // ERR_CODE_NO_NETWORK; the reused Got objects have their codes overwritten.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        qq.share(qqObject(ShareType.SHARE_TO_QQ_TYPE_IMAGE_TEXT), qqGot);
        weChat.share(weChatObject(ShareType.SHARE_TO_WECHAT_TYPE_TEXT), weChatGot);
        assertEquals(PassportConstant.ERR_CODE_NO_NETWORK, (int) qqGot.code);
        assertEquals(PassportConstant.ERR_CODE_NO_NETWORK, (int) weChatGot.code);
        // Nothing was taken off either queue since the test began, so these checks also show that
        // the not-installed refusals started nothing.
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
