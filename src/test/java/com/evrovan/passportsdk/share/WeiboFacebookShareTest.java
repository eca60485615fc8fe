/*
 * Exercises Weibo and Facebook sharing under Robolectric, with the providers' apps installed as
 * packages with a version. A Weibo share goes from the host to WeiboShareAssistActivity, started
 * for result with code 60011, which then starts Weibo for result. A Facebook share goes from the
 * host to FacebookShareAssistActivity, started without a result, which starts the Facebook app for
 * result. Answers are fed back as the assist screen's activity result. Both helpers return null
 * when the manager refuses before starting its assist screen, and the rule tests use that to spot
 * refusals.
 */
package com.evrovan.passportsdk.share;

import static com.evrovan.passportsdk.PassportTestSupport.host;
import static com.evrovan.passportsdk.PassportTestSupport.install;
import static com.evrovan.passportsdk.PassportTestSupport.shareFactory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

import com.evrovan.passportsdk.Got;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.activity.FacebookShareAssistActivity;
import com.evrovan.passportsdk.activity.WeiboShareAssistActivity;
import com.evrovan.passportsdk.share.entity.AppidObject;
import com.evrovan.passportsdk.share.entity.FacebookShareObject;
import com.evrovan.passportsdk.share.entity.WeiboShareObject;
import com.evrovan.passportsdk.share.manager.IShareManager;
import com.evrovan.passportsdk.share.manager.IShareManager.ShareType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Weibo and Facebook sharing through ShareManagerFactory, the assist screens and the providers' apps. */
@RunWith(RobolectricTestRunner.class)
public class WeiboFacebookShareTest {

    private Application app;
    private Activity host;
    private IShareManager weibo;
    private IShareManager facebook;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShareManagerFactory factory = shareFactory(app);
        // One AppidObject holding appid, redirect URL and scope serves both managers; the Weibo
        // app key sent later is this appid.
        AppidObject appid = new AppidObject();
        appid.appid = "wb123";
        appid.redirectUrl = "https://api.weibo.com/oauth2/default.html";
        appid.scope = "all";
        weibo = factory.createShareManager(appid, ShareManagerFactory.ProviderType.WEIBO);
        facebook = factory.createShareManager(appid, ShareManagerFactory.ProviderType.FACEBOOK);
        host = host();
    }

    @After
    public void tearDown() {
        weibo.destroy();
        facebook.destroy();
    }

    /**
     * Fills every field that any Weibo share type reads, so each rule case clears just one. No
     * video URL is ever set, and the noVideoUrl case relies on that.
     */
    private WeiboShareObject weiboObject(ShareType type) {
        WeiboShareObject object = new WeiboShareObject();
        object.activity = host;
        object.shareType = type;
        object.text = "hello weibo";
        object.imagePath = "/sdcard/a.jpg";
        object.title = "title";
        object.description = "description";
        object.thumbBmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        object.webpageUrl = "https://example.org/page";
        object.musicUrl = "https://example.org/song.mp3";
        return object;
    }

    /** Shares to the point where the assist screen has started (or the manager refused). */
    private WeiboShareAssistActivity startWeiboShare(WeiboShareObject object, Got got) {
        // Clearing first keeps an intent left by an earlier share from being taken for this one.
        shadowOf(host).clearNextStartedActivities();
        weibo.share(object, got);
        IntentForResult toAssist = shadowOf(host).getNextStartedActivityForResult();
        // No intent for result means the manager refused before the assist screen, and the refusal
        // is already in got.
        if (toAssist == null) {
            return null;
        }
        assertEquals(WeiboShareAssistActivity.class.getName(), toAssist.intent.getComponent().getClassName());
        assertEquals(60011, toAssist.requestCode);
        return Robolectric.buildActivity(WeiboShareAssistActivity.class, toAssist.intent).setup().get();
    }

    @Test
    public void weiboShareReachesWeiboAndItsAnswerTheListener() throws Exception {
        // The installed version number matters: weiboShareRules installs a lower one, and there an
        // image share without text is refused.
        install("com.sina.weibo", 10351);
        Got got = new Got();
        WeiboShareAssistActivity assist = startWeiboShare(weiboObject(ShareType.SHARE_TO_WEIBO_TYPE_WEBPAGE), got);

        // Once set up, the assist screen starts Weibo for result, and the message fields travel as
        // flat extras on that intent.
        IntentForResult toWeibo = shadowOf(assist).getNextStartedActivityForResult();
        Intent sent = toWeibo.intent;
        assertEquals("com.sina.weibo", sent.getPackage());
        assertEquals("wb123", sent.getStringExtra("_weibo_appKey"));
        assertEquals("hello weibo", sent.getStringExtra("_weibo_message_text"));
        assertEquals("/sdcard/a.jpg", sent.getStringExtra("_weibo_message_image_path"));
        assertEquals("WebpageObject", sent.getStringExtra("_weibo_message_media_type"));
        assertEquals("https://example.org/page", sent.getStringExtra("_weibo_message_media_url"));
        assertEquals("title", sent.getStringExtra("_weibo_message_media_title"));
        assertEquals("description", sent.getStringExtra("_weibo_message_media_description"));
        // The thumbnail Bitmap is sent as bytes, not as a Bitmap.
        assertNotNull(sent.getByteArrayExtra("_weibo_message_media_thumb"));

        shadowOf(assist).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra("_weibo_resp_errcode", 0));
        // The success answer reaches the listener through the main looper, so the looper is idled
        // before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PassportConstant.ERR_CODE_USER_SHARE_SUCC, got.result.getInt("ret"));
        assertTrue(assist.isFinishing());

        // Weibo's failure passes its code and message on; no answer at all is a cancel
        Got failed = new Got();
        assist = startWeiboShare(weiboObject(ShareType.SHARE_TO_WEIBO_TYPE_TEXT), failed);
        shadowOf(assist).receiveResult(shadowOf(assist).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("_weibo_resp_errcode", 2).putExtra("_weibo_resp_errstr", "weibo busy"));
        assertEquals(2, (int) failed.code);
        assertEquals("weibo busy", failed.message);
        Got cancelled = new Got();
        assist = startWeiboShare(weiboObject(ShareType.SHARE_TO_WEIBO_TYPE_TEXT), cancelled);
        shadowOf(assist).receiveResult(shadowOf(assist).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(PassportConstant.ERR_CODE_USER_SHARE_CANCEL, (int) cancelled.code);
    }

    /** The fields share() requires per type: each refusal is ERR_CODE_WB_PARAM_ERR with its message. */
    @Test
    public void weiboShareRules() {
        // With this lower version, an image share without text is refused; the later install of
        // 10351 lifts that rule.
        install("com.sina.weibo", 10350);
        WeiboShareObject noText = weiboObject(ShareType.SHARE_TO_WEIBO_TYPE_TEXT);
        noText.text = "";
        WeiboShareObject imageNoText = weiboObject(ShareType.SHARE_TO_WEIBO_TYPE_IMAGE);
        imageNoText.text = null;
        WeiboShareObject noImage = weiboObject(ShareType.SHARE_TO_WEIBO_TYPE_IMAGE);
        noImage.imagePath = "";
        WeiboShareObject noTitle = weiboObject(ShareType.SHARE_TO_WEIBO_TYPE_VIDEO);
        noTitle.title = null;
        WeiboShareObject noDescription = weiboObject(ShareType.SHARE_TO_WEIBO_TYPE_WEBPAGE);
        noDescription.description = "";
        WeiboShareObject noThumb = weiboObject(ShareType.SHARE_TO_WEIBO_TYPE_MUSIC);
        noThumb.thumbBmp = null;
        // noVideoUrl needs no change, because weiboObject never sets a video URL.
        WeiboShareObject noVideoUrl = weiboObject(ShareType.SHARE_TO_WEIBO_TYPE_VIDEO);
        WeiboShareObject noActivity = weiboObject(ShareType.SHARE_TO_WEIBO_TYPE_TEXT);
        noActivity.activity = null;
        Object[][] cases = {
                {noText, "文本不能为空"}, {imageNoText, "文本不能为空"}, {noImage, "图片不能为空"},
                {noTitle, "标题不能为空"}, {noDescription, "描述不能为空"}, {noThumb, "缩略图不能为空"},
                {noVideoUrl, "视频地址不能为空"}, {noActivity, "BaseShareObject中activity不能为空"}};
        for (Object[] c : cases) {
            Got got = new Got();
            // Each object is refused synchronously inside share(), so startWeiboShare returns null
            // and the message is already recorded.
            assertNull(startWeiboShare((WeiboShareObject) c[0], got));
            assertEquals(PassportConstant.ERR_CODE_WB_PARAM_ERR, (int) got.code);
            assertEquals(c[1], got.message);
        }

        // an empty title passes; with Weibo's API level 10351 an image needs no text; a Bitmap wins over the path
        WeiboShareObject emptyTitle = weiboObject(ShareType.SHARE_TO_WEIBO_TYPE_WEBPAGE);
        emptyTitle.title = "";
        assertNotNull(startWeiboShare(emptyTitle, new Got()));
        install("com.sina.weibo", 10351);
        imageNoText.imageBmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Intent sent = shadowOf(startWeiboShare(imageNoText, new Got())).getNextStartedActivityForResult().intent;
        assertNull(sent.getStringExtra("_weibo_message_text"));
        assertNull(sent.getStringExtra("_weibo_message_image_path"));
        assertNotNull(sent.getByteArrayExtra("_weibo_message_image_data"));
    }

    /**
     * Fills fields for every Facebook type: two image URLs, one local video and a video title and
     * description. The title is sent as the link's quote.
     */
    private FacebookShareObject facebookObject(ShareType type) {
        FacebookShareObject object = new FacebookShareObject();
        object.activity = host;
        object.shareType = type;
        object.title = "quote";
        object.webpageUrl = "https://example.org/fb";
        object.videoTitle = "video title";
        object.videoDescription = "video description";
        object.setImagePaths(new ArrayList<String>(Arrays.asList("https://example.org/1.png", "https://example.org/2.png")));
        object.localVideoPaths = new ArrayList<String>(Collections.singletonList("file:///sdcard/v.mp4"));
        return object;
    }

    /** Shares; returns what reached the Facebook app after the assist screen answered it, or null if refused. */
    private Intent facebookShare(FacebookShareObject object, Got got, int resultCode, Intent answer) {
        // Clearing first keeps an intent from an earlier share from being read as this share's
        // assist screen.
        shadowOf(host).clearNextStartedActivities();
        facebook.share(object, got);
        // The Facebook assist screen is started without a result code, unlike Weibo's, so the
        // plain next started intent is read.
        Intent toAssist = shadowOf(host).getNextStartedActivity();
        if (toAssist == null) {
            return null;
        }
        assertEquals(FacebookShareAssistActivity.class.getName(), toAssist.getComponent().getClassName());
        FacebookShareAssistActivity assist = Robolectric.buildActivity(FacebookShareAssistActivity.class, toAssist).setup().get();
        // During setup the assist screen opens the Facebook app for result; answering it with
        // resultCode and answer makes the screen call the listener.
        Intent sent = shadowOf(assist).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.katana", sent.getPackage());
        shadowOf(assist).receiveResult(sent, resultCode, answer);
        // Every answered share must finish the assist screen, whatever the result was.
        assertTrue(assist.isFinishing());
        return sent;
    }

    @Test
    public void facebookContentReachesShareDialogAndAnswersTheListener() throws Exception {
        install("com.facebook.katana", 1);
        Got linkGot = new Got();
        Intent link = facebookShare(facebookObject(ShareType.SHARE_TO_FB_TYPE_WEBPAGE), linkGot, Activity.RESULT_OK,
                new Intent().putExtra("postId", "p1"));
        // The link and quote go as plain extras, and Facebook's postId extra comes back in the
        // listener's result as post_id.
        assertEquals("https://example.org/fb", link.getStringExtra("link"));
        assertEquals("quote", link.getStringExtra("quote"));
        assertEquals(PassportConstant.ERR_CODE_USER_SHARE_SUCC, linkGot.result.getInt("ret"));
        assertEquals("p1", linkGot.result.getString("post_id"));

        Got photoGot = new Got();
        // The image URLs are sent as a list of Uris under "photos"; a cancelled result gives
        // ERR_CODE_USER_SHARE_CANCEL.
        Intent photo = facebookShare(facebookObject(ShareType.SHARE_TO_FB_TYPE_IMAGE), photoGot, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.<Parcelable>asList(Uri.parse("https://example.org/1.png"), Uri.parse("https://example.org/2.png")),
                photo.getParcelableArrayListExtra("photos"));
        assertEquals(PassportConstant.ERR_CODE_USER_SHARE_CANCEL, (int) photoGot.code);

        Got videoGot = new Got();
        // An OK result that carries an error extra is still a failure, with that text as the
        // message.
        Intent video = facebookShare(facebookObject(ShareType.SHARE_TO_FB_TYPE_VIDEO), videoGot, Activity.RESULT_OK,
                new Intent().putExtra("error", "upload failed"));
        assertEquals(Uri.parse("file:///sdcard/v.mp4"), video.getParcelableExtra("video"));
        assertEquals("video title", video.getStringExtra("title"));
        assertEquals("video description", video.getStringExtra("description"));
        assertEquals(PassportConstant.ERR_CODE_USER_SHARE_FAIL, (int) videoGot.code);
        assertEquals("upload failed", videoGot.message);

        // With one Bitmap set, the media list holds just that Bitmap followed by the video, so the
        // two image paths are not sent alongside it.
        FacebookShareObject mediaObject = facebookObject(ShareType.SHARE_TO_FB_TYPE_MEDIA);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        mediaObject.setBitmaps(new ArrayList<Bitmap>(Collections.singletonList(bitmap)));
        Intent media = facebookShare(mediaObject, new Got(), Activity.RESULT_OK, new Intent());
        ArrayList<Parcelable> items = media.getParcelableArrayListExtra("media");
        assertEquals(2, items.size());
        assertTrue(items.get(0) instanceof Bitmap);
        assertEquals(Uri.parse("file:///sdcard/v.mp4"), items.get(1));

        FacebookShareObject tooMany = facebookObject(ShareType.SHARE_TO_FB_TYPE_MEDIA);
        // Six images on a media share are refused by the manager itself, before any assist screen
        // starts.
        tooMany.setImagePaths(new ArrayList<String>(Collections.nCopies(6, "https://example.org/1.png")));
        Got tooManyGot = new Got();
        assertNull(facebookShare(tooMany, tooManyGot, Activity.RESULT_OK, null));
        assertEquals(PassportConstant.ERR_CODE_FACEBOOK_PARAM_ERR, (int) tooManyGot.code);
    }

    @Test
    public void noNetworkOrNoProviderApp() {
        // Without Weibo installed, the assist screen still starts, then reports code 2 with its
        // own message and finishes once the main looper runs. Facebook instead refuses in the
        // manager with ERR_CODE_FACEBOOK_PARAM_ERR.
        Got weiboMissing = new Got();
        WeiboShareAssistActivity assist = startWeiboShare(weiboObject(ShareType.SHARE_TO_WEIBO_TYPE_TEXT), weiboMissing);
        assertEquals(2, (int) weiboMissing.code);
        assertEquals("Weibo app is not installed", weiboMissing.message);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(assist.isFinishing());
        Got facebookMissing = new Got();
        assertNull(facebookShare(facebookObject(ShareType.SHARE_TO_FB_TYPE_WEBPAGE), facebookMissing, 0, null));
        assertEquals(PassportConstant.ERR_CODE_FACEBOOK_PARAM_ERR, (int) facebookMissing.code);

        install("com.sina.weibo", 10351);
        install("com.facebook.katana", 1);
        // With both apps installed and no active default network, both managers refuse before
        // starting any screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        Got weiboOffline = new Got();
        assertNull(startWeiboShare(weiboObject(ShareType.SHARE_TO_WEIBO_TYPE_TEXT), weiboOffline));
        assertEquals(PassportConstant.ERR_CODE_NO_NETWORK, (int) weiboOffline.code);
        Got facebookOffline = new Got();
        assertNull(facebookShare(facebookObject(ShareType.SHARE_TO_FB_TYPE_WEBPAGE), facebookOffline, 0, null));
        assertEquals(PassportConstant.ERR_CODE_NO_NETWORK, (int) facebookOffline.code);
    }
}
