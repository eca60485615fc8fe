/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.login.LoginManager). It does no
 * network work: logInWithReadPermissions hands over to the Facebook app (package
 * com.facebook.katana) with startActivityForResult, and the answer, given to the CallbackManager,
 * becomes the callback: RESULT_OK with the extras access_token, expires_in (seconds), user_id and
 * name gives onSuccess (and the current Profile); an "error" extra gives onError; anything else
 * gives onCancel. The real SDK's web login for a phone without the app is not stood in for: the
 * callback then gets onError.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;
import java.util.Date;

public class LoginManager {

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final int REQUEST_CODE_LOGIN = 64206;

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE_LOGIN, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else if (data.getStringExtra("error") != null) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else {
                    String userId = data.getStringExtra("user_id");
                    String expiresIn = data.getStringExtra("expires_in");
                    Date expires = new Date(System.currentTimeMillis()
                            + (TextUtils.isEmpty(expiresIn) ? 0 : Long.parseLong(expiresIn) * 1000));
                    Profile.setCurrentProfile(new Profile(userId, data.getStringExtra("name")));
                    // Unlike the SDK, no current access token is set on success.
                    callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("access_token"), userId, expires)));
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        try {
            activity.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            callback.onError(new FacebookException("Facebook app is not installed"));
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(FACEBOOK_PACKAGE, "com.facebook.katana.ProxyAuth");
        intent.putExtra("scope", TextUtils.join(",", permissions));
        intent.putExtra("package", activity.getPackageName());
        activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    public void logOut() {
        // The SDK's logOut also clears the current access token; here only the profile goes.
        Profile.setCurrentProfile(null);
    }
}
