package com.evrovan.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.evrovan.passportsdk.ILoginManager;
import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.LoginManagerFactory.ProviderType;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.plus.SogouPlus;

import org.json.JSONObject;

/** Starts the statistics, logs in with an account on the SDK's login screen, shows the user, logs out. */
public class MainActivity extends Activity {
    public static final String CLIENT_ID = "1120";
    public static final String CLIENT_SECRET = "example-secret";
    private static final String TAG = "ExampleApp";

    private TextView output;
    private ILoginManager loginManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        output = new TextView(this);
        setContentView(output);

        // appId and channel come from the SOGOUPLUS_APPID and SOGOUPLUS_CHANNEL meta-data
        SogouPlus.onCreate(this);

        UserEntity entity = new UserEntity();
        entity.setClientId(CLIENT_ID);
        entity.setClientSecret(CLIENT_SECRET);
        LoginManagerFactory factory = LoginManagerFactory.getInstance(this);
        factory.setUserEntity(entity);
        loginManager = factory.createLoginManager(this, entity, ProviderType.SOGOU);
        loginManager.login(this, null, new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject user) {
                show("logged in: " + user);
                show("sgid: " + loginManager.getSgid());
                loginManager.logout();
                show("logged out, user id now \"" + LoginManagerFactory.getUserId(MainActivity.this) + "\"");
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                show("login failed: " + errCode + " " + errMsg);
            }
        }, false);
    }

    private void show(String line) {
        Log.i(TAG, line);
        output.append(line + "\n");
    }
}
