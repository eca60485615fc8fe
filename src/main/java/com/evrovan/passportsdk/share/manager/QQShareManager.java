/*
 * Shares content to QQ or Qzone through the Tencent SDK, with one manager per process held as a
 * static singleton. share checks the network, the caller's activity and whether QQ can be reached,
 * then picks a builder from the share type. The builder turns the QQShareObject fields into a
 * Bundle of SDK keys, and that bundle goes with the target type and app id to
 * QQShareAssistActivity, which runs the share. The outcome comes back later through
 * handleShareResult, which reports to the listener that share stored in the shared listener field.
 * destroy drops the context, the listener and the singleton.
 */
package com.evrovan.passportsdk.share.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.activity.QQShareAssistActivity;
import com.evrovan.passportsdk.share.ShareManagerFactory;
import com.evrovan.passportsdk.share.entity.BaseShareObject;
import com.evrovan.passportsdk.share.entity.QQShareObject;
import com.evrovan.passportsdk.util.ConfigUtils;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.NetworkUtil;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QQShareManager extends ShareManagerImpl {
    /**
     * These keys are public so other classes can read and write the same extras; handleShareResult
     * reads SHARE_RESULT, ERR_DATA, ERR_CODE and ERR_MSG from the bundle it is given.
     */
    public static final String EXTRA_DATA = "qq.share.extra.data";
    public static final String SHARE_TYPE = "share.type";
    public static final String SHARE_RESULT = "share.result";
    public static final String ERR_DATA = "error_data";
    public static final String ERR_CODE = "error_code";
    public static final String ERR_MSG = "error_msg";
    public static final String APPID = "qq_share_id";
    public static final String FROM = "start_from";
    public static final String FROM_SDK = "sdk_QQShareManager";
    /**
     * The two TYPE_ values go to the assist activity as the share target; RESULT_CANCEL,
     * RESULT_SUCCESS and RESULT_FAIL are the values handleShareResult expects under SHARE_RESULT.
     */
    public static final int TYPE_SHARE_QQ = 1;
    public static final int TYPE_SHARE_QZONE = 2;
    public static final int RESULT_CANCEL = 3;
    public static final int RESULT_SUCCESS = 4;
    public static final int RESULT_FAIL = 5;
    public static final int SHARE_REQUEST_CODE = 6;

    /**
     * Application context, set once in the constructor and nulled by destroy; isInstalled returns
     * false while it is null.
     */
    private Context context;
    private String appId;
    private static QQShareManager instance;
    /**
     * Listener of the latest share that passed its checks; the builders and handleShareResult both
     * report through it, and nothing clears it after a result except destroy.
     */
    private IResponseUIListener listener;

    /**
     * Builds the instance lazily; the context and app id of the first call stick, so a later call
     * with another app id still gets the first one until destroy clears the instance.
     */
    public static synchronized IShareManager getInstance(Context context, String mobileAppId) {
        if (instance == null) {
            instance = new QQShareManager(context, mobileAppId);
        }
        return instance;
    }

    private QQShareManager(Context context, String mobileAppId) {
        // Keeping the application context rather than the given one keeps the singleton from
        // holding an Activity alive.
        this.context = context.getApplicationContext();
        this.appId = mobileAppId;
        Logger.i("QQShareManager", "[QQShareManager] mContext=" + this.context + ", mobileAppId=" + appId);
        ConfigUtils.checkArgs("[QQShareManager] appId", mobileAppId);
    }

    @Override
    public void share(final BaseShareObject baseObject, final IResponseUIListener listener) {
        // check network
        if (!NetworkUtil.isNetworkAvailable(context)) {
            Logger.i("QQShareManager", "##share## [share] [fail, no network]");
            listener.onFail(PassportConstant.ERR_CODE_NO_NETWORK, "网络不可用");
            return;
        }

        // The cast throws ClassCastException if the caller passes a BaseShareObject of another
        // subtype.
        final QQShareObject shareObject = (QQShareObject) baseObject;
        if (shareObject.activity == null) {
            Logger.i("QQShareManager", "##share## [share] [fail, because context is null]");
            listener.onFail(PassportConstant.ERR_CODE_QQ_PARAM_ERR, "BaseShareObject中activity不能为空");
            return;
        }

        if (!isInstalled(shareObject.activity)) {
            Logger.i("QQShareManager", "##share## [share] [fail, qq not installed]");
            listener.onFail(PassportConstant.ERR_CODE_NOT_INSTALL, "QQ客户端未安装");
            return;
        }

        // Set only after the three checks pass, so an early failure goes to the argument and
        // leaves an earlier share's listener in place; it must be set before the builders run,
        // because buildImageBundle reports through this field.
        this.listener = listener;

        ShareType shareType = shareObject.shareType;
        // A share type not listed below leaves type at -1 and bundle at null.
        int type = -1;
        Bundle bundle = null;
        // Each QQ type maps to TYPE_SHARE_QQ and each Qzone type to TYPE_SHARE_QZONE; the builder
        // fixes req_type and the other SDK values.
        if (shareType == ShareType.SHARE_TO_QQ_TYPE_IMAGE_TEXT) {
            type = TYPE_SHARE_QQ;
            bundle = buildImageTextBundle(shareObject);
        } else if (shareType == ShareType.SHARE_TO_QQ_TYPE_IMAGE) {
            type = TYPE_SHARE_QQ;
            bundle = buildImageBundle(shareObject);
        } else if (shareType == ShareType.SHARE_TO_QQ_TYPE_AUDIO) {
            type = TYPE_SHARE_QQ;
            bundle = buildAudioBundle(shareObject);
        } else if (shareType == ShareType.SHARE_TO_QQ_TYPE_APP) {
            type = TYPE_SHARE_QQ;
            bundle = buildAppBundle(shareObject);
        } else if (shareType == ShareType.SHARE_TO_QZONE_TYPE_IMAGE_TEXT) {
            type = TYPE_SHARE_QZONE;
            bundle = buildQzoneImageTextBundle(shareObject);
        } else if (shareType == ShareType.SHARE_TO_QZONE_TYPE_APP) {
            type = TYPE_SHARE_QZONE;
            bundle = buildQzoneAppBundle(shareObject);
        }
        // A null bundle means a builder already reported the failure, or the type is not listed;
        // nothing is started then.
        if (bundle == null) {
            return;
        }

        Logger.i("QQShareManager", "##share## [share] type=" + shareType);
        // FROM marks the start as coming from this manager; startShareActivity receives the target
        // type, app id and bundle apart from this intent.
        Intent assist = new Intent(shareObject.activity, QQShareAssistActivity.class);
        assist.putExtra(FROM, FROM_SDK);
        QQShareAssistActivity.startShareActivity(shareObject.activity, assist, type, appId, bundle);
    }

    /**
     * Copies title, summary, target URL and image URL without checking them; null fields go into
     * the bundle as null.
     */
    private Bundle buildImageTextBundle(final QQShareObject shareObject) {
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", shareObject.title);
        bundle.putString("summary", shareObject.summary);
        bundle.putString("targetUrl", shareObject.targetUrl);
        bundle.putString("imageUrl", shareObject.imageUrl);
        bundle.putInt("cflag", 2);
        return bundle;
    }

    /**
     * The one QQ builder that validates: a null or empty imageUrl reports a parameter error and
     * returns null, which makes share stop; otherwise the value is sent under imageLocalUrl as a
     * local image path.
     */
    private Bundle buildImageBundle(final QQShareObject shareObject) {
        Bundle bundle = new Bundle();
        if (TextUtils.isEmpty(shareObject.imageUrl)) {
            listener.onFail(PassportConstant.ERR_CODE_QQ_PARAM_ERR, "图片路径错误");
            return null;
        }

        bundle.putInt("req_type", 5);
        bundle.putString("imageLocalUrl", shareObject.imageUrl);
        bundle.putInt("cflag", 2);
        return bundle;
    }

    /**
     * The image-text fields plus audio_url, all copied unchecked, with a req_type of its own.
     */
    private Bundle buildAudioBundle(final QQShareObject shareObject) {
        Bundle bundle = new Bundle();
        bundle.putString("title", shareObject.title);
        bundle.putString("targetUrl", shareObject.targetUrl);
        bundle.putString("summary", shareObject.summary);
        bundle.putString("imageUrl", shareObject.imageUrl);
        bundle.putString("audio_url", shareObject.audioUrl);
        bundle.putInt("req_type", 2);
        bundle.putInt("cflag", 2);
        return bundle;
    }

    /**
     * Sends title, summary and image URL but no target URL.
     */
    private Bundle buildAppBundle(final QQShareObject shareObject) {
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 6);
        bundle.putString("title", shareObject.title);
        bundle.putString("summary", shareObject.summary);
        bundle.putString("imageUrl", shareObject.imageUrl);
        bundle.putInt("cflag", 2);
        return bundle;
    }

    /**
     * Qzone bundles carry imageUrl as a string list rather than a single string; the list here
     * always holds one element, the object's imageUrl as it is. No cflag is set.
     */
    private Bundle buildQzoneImageTextBundle(final QQShareObject shareObject) {
        Bundle bundle = new Bundle();
        bundle.putString("title", shareObject.title);
        bundle.putString("summary", shareObject.summary);
        bundle.putString("targetUrl", shareObject.targetUrl);
        ArrayList<String> imageUrl = new ArrayList<String>();
        imageUrl.add(shareObject.imageUrl);
        bundle.putStringArrayList("imageUrl", imageUrl);
        bundle.putInt("req_type", 1);
        return bundle;
    }

    /**
     * Same as the Qzone image-text bundle without the target URL, with a req_type of its own.
     */
    private Bundle buildQzoneAppBundle(final QQShareObject shareObject) {
        Bundle bundle = new Bundle();
        bundle.putString("title", shareObject.title);
        bundle.putString("summary", shareObject.summary);
        ArrayList<String> imageUrl = new ArrayList<String>();
        imageUrl.add(shareObject.imageUrl);
        bundle.putStringArrayList("imageUrl", imageUrl);
        bundle.putInt("req_type", 6);
        return bundle;
    }

    /**
     * Turns the assist activity's result into a listener call, testing in this order: no listener,
     * then the activity result code, then missing data, then the SHARE_RESULT value.
     */
    public void handleShareResult(int resultCode, final Bundle bundle) {
        if (listener == null) {
            Logger.i("QQShareManager", "[handleShareResult] [listener is null]");
            return;
        }

        // Any result code other than RESULT_OK, including RESULT_CANCELED, is reported as a user
        // cancel.
        if (resultCode != Activity.RESULT_OK) {
            Logger.i("QQShareManager", "[handleShareResult] [user cancel]");
            listener.onFail(PassportConstant.ERR_CODE_USER_SHARE_CANCEL, "user cancel qq share");
            return;
        }

        if (bundle == null) {
            Logger.i("QQShareManager", "[handleShareResult] [data is null]");
            listener.onFail(PassportConstant.ERR_CODE_USER_SHARE_FAIL, "handleShareResult data is null");
            return;
        }

        // A missing key gives -1, which is none of RESULT_CANCEL, RESULT_SUCCESS or RESULT_FAIL.
        int shareResult = bundle.getInt(SHARE_RESULT, -1);
        switch (shareResult) {
            case RESULT_CANCEL:
                Logger.i("QQShareManager", "[handleShareResult] [user cancel]");
                listener.onFail(PassportConstant.ERR_CODE_USER_SHARE_CANCEL, "user cancel qq share");
                break;
            case RESULT_SUCCESS:
                // Success is reported as a JSON object whose ret field holds
                // ERR_CODE_USER_SHARE_SUCC, after the share analytics event for the QQ provider is
                // sent.
                JSONObject json = new JSONObject();
                try {
                    json.put("ret", PassportConstant.ERR_CODE_USER_SHARE_SUCC);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                reportShareEvent(context, ShareManagerFactory.ProviderType.QQ.name());

                Logger.i("QQShareManager", "[handleShareResult] [share success]");
                listener.onSuccess(json);
                break;
            case RESULT_FAIL:
                // When the error sub-bundle exists, its code and message are passed on as they
                // are; Bundle.getInt gives 0 and getString gives null for absent keys.
                Bundle errBundle = bundle.getBundle(ERR_DATA);
                Logger.i("QQShareManager", "[handleShareResult] [share fail] bundle="
                        + bundle.toString());
                if (errBundle != null)
                    listener.onFail(errBundle.getInt(ERR_CODE), errBundle.getString(ERR_MSG));
                else
                    listener.onFail(PassportConstant.ERR_CODE_USER_SHARE_FAIL, "qq params error");
                break;
        }
    }

    @Override
    public void destroy() {
        Logger.i("QQShareManager", "[destroy] [call] " + "mContext=" + context + ", mListener="
                + listener + ", mInstance=" + instance);
        // With instance cleared, the next getInstance call makes a new manager with its own app
        // id; a result arriving after this is only logged, because listener is null.
        context = null;
        listener = null;
        instance = null;
    }

    @Override
    public boolean isInstalled(Activity activity) {
        if (context != null && activity != null) {
            // A new Tencent instance is made on every call with the stored app id, and its SSO
            // support check is what answers the install question.
            Tencent tencent = Tencent.createInstance(appId, context);
            return tencent.isSupportSSOLogin(activity);
        }
        return false;
    }

    public static void onActivityResultData(int requestCode, int resultCode, Intent data, IResponseUIListener listener) {
        // No-op.
    }
}
