/*
 * Asks other installed apps, one package at a time, for the logged-in user's info through a bound
 * Messenger service. fetch binds to the first package, and once it is connected requestUserInfo
 * sends message 1 with replyMessenger attached. The reply handler decrypts the "userinfo" string
 * and passes it to onUserInfoResult. That method unbinds, and on an empty result moves index to
 * the next package and binds again, so the list is tried in order until one answers or none are
 * left. A TimeoutHandler message, posted after each successful bind, fails any service that does
 * not connect within 5000 ms.
 */
package com.evrovan.passportsdk;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evrovan.passportsdk.codec.EncryptTool;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 用于从远程安装了本SDK的App中获取用户信息
 */
public class RemoteUserInfoFetcher {

    private Context context;
    /**
     * Replaced on every connection, so requestUserInfo always sends to the most recently connected
     * package.
     */
    private Messenger serviceMessenger;
    /**
     * Receives the service's answer. Only what 1 with a Bundle can carry user info; any other
     * reply reaches onUserInfoResult as null and counts as a failure.
     */
    private Messenger replyMessenger;

    private SessionHelper.ResultCallback callback;
    private TimeoutHandler timeoutHandler;

    /**
     * Candidate packages in the order they are tried. index is set to 0 only in the constructor
     * and only ever increases.
     */
    private List<String> packages;
    /// 当前正在匹配的包索引
    private int index;

    public RemoteUserInfoFetcher(Context context, List<String> pkgs) {
        replyMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String userinfo = null;
                switch (msg.what) {
                    case 1:
                        Bundle data = msg.getData();
                        if (data != null) {
                            // USERINFO encrypted
                            userinfo = EncryptTool.decryptString(data.getString("userinfo"));
                        }
                        break;
                    default:
                        break;
                }
                onUserInfoResult(userinfo);
            }
        });

        this.context = context;
        timeoutHandler = new TimeoutHandler(this);

        packages = pkgs;
        index = 0;
    }

    /**
     * A null or empty list answers null at once and does not store the callback.
     */
    public void fetch(SessionHelper.ResultCallback callback) {
        if (packages == null || packages.isEmpty()) {
            callback.onResult(null);
        } else {
            this.callback = callback;
            bindToPackage(packages.get(index));
        }
    }

    /**
     * The same connection object is used for every bind, so unbindService in onUserInfoResult
     * always refers to it.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service connected in time, so the pending 5000 ms timeout must not also report a
            // failure for this package.
            timeoutHandler.removeMessages(1);

            serviceMessenger = new Messenger(service);
            requestUserInfo();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @TargetApi(Build.VERSION_CODES.DONUT)
    private void bindToPackage(String pkg) {
        // Action plus setPackage limits the bind to that one app's service.
        Intent intent = new Intent();
        intent.setAction("com.evrovan.passport.service.aidl");
        intent.setPackage(pkg);
        boolean bindResult = false;
        try {
            bindResult = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (bindResult) {
                // 超时后尝试下一个包
                timeoutHandler.sendEmptyMessageDelayed(1, 5000);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A false bind or an exception never arms the timeout, so the failure is reported here to
        // move on to the next package.
        if (!bindResult) {
            onUserInfoResult(null);
        }
    }

    private void requestUserInfo() {
        // replyTo lets the remote service answer through replyMessenger.
        Message msg = Message.obtain(null, 1);
        msg.replyTo = replyMessenger;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
            onUserInfoResult(null);
        }
    }

    /**
     * Trace with packages [a, b]: a returns empty, so index becomes 1, 1 < 2, and b is bound. If b
     * is also empty, index becomes 2 and the callback gets null. The first non-empty result stops
     * the chain.
     */
    private void onUserInfoResult(String userInfo) {
        context.unbindService(connection);

        if (TextUtils.isEmpty(userInfo)) {
            // 获取失败，尝试下一个包
            index++;
            if (index < packages.size()) {
                bindToPackage(packages.get(index));
            } else if (callback != null) {
                callback.onResult(null);
            }
        } else if (callback != null) {
            callback.onResult(userInfo);
        }
    }

    /**
     * Holds the fetcher weakly so a pending delayed message does not keep it alive. Message 1
     * fires 5000 ms after a bind and feeds null into onUserInfoResult, which skips to the next
     * package.
     */
    private static class TimeoutHandler extends Handler {
        private WeakReference<RemoteUserInfoFetcher> fetcher;

        public TimeoutHandler(RemoteUserInfoFetcher fetcher) {
            this.fetcher = new WeakReference<RemoteUserInfoFetcher>(fetcher);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    if (fetcher.get() != null) {
                        fetcher.get().onUserInfoResult(null);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
