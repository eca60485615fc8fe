/*
 * Bound service that answers every incoming Messenger message by reading the stored user info,
 * encrypting it with EncryptTool.encryptString and sending it back to the sender's replyTo
 * messenger. The handler, the context field and onBind together form the whole request and reply
 * path.
 */
package com.evrovan.passportsdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evrovan.passportsdk.codec.EncryptTool;
import com.evrovan.passportsdk.util.PreferenceUtil;

public class PassportService extends Service {

    private Context context;

    /**
     * The Handler is built with its no-argument constructor, so messages run on the looper of the
     * thread that constructs the service; the handler reads context, which onCreate sets before
     * any bind returns this messenger.
     */
    private Messenger messenger = new Messenger(new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String userinfo = PreferenceUtil.getUserinfo(context);

            Message returnMsg = Message.obtain();
            // With no stored user info, the reply goes out with no data and what left at 0, so
            // what == 1 is the only sign that userinfo is present.
            if(!TextUtils.isEmpty(userinfo)) {
                Bundle data = new Bundle();
                data.putString("userinfo", EncryptTool.encryptString(userinfo));
                returnMsg.setData(data);
                returnMsg.what = 1;
            }
            try {
                // Callers must put their own Messenger in replyTo, because the reply is sent only
                // there.
                msg.replyTo.send(returnMsg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
