/*
 * Fetches an image with an HTTP GET in doInBackground and reports it to an
 * ImageDownloaderListener. The request uses 10-second timeouts, is tried up to five times, and the
 * first body read is decoded with BitmapFactory. The resulting Bitmap, or null, reaches
 * onPostExecute. That method calls onSucc with the bitmap or onFail(0, errorMessage).
 */
package com.evrovan.passportsdk.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.evrovan.plus.SogouPlus;
import com.evrovan.upd.alex.task.async.BaseAsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * 通过异步线程的方式、获取指定路径的图片资源 并以Bitmap的形式回调的方式返回到监听器
 *
 */

public class ImageDownloadTask extends BaseAsyncTask<Object, Object, Object> {

    /**
     * Milliseconds; 10 * 1000 gives 10 s, used alike for the pool wait, the socket read and the
     * connect timeout.
     */
    private int timeout = 10 * 1000;
    /**
     * Image URL
     */
    private String url;

    private String errorMessage;

    private ImageDownloaderListener listener;

    /**
     * @param url          image url
     * @param listener     接口回调 若请求到图片Http请求中调用onSucc(Object obj),并将Bitmap返回，否则调用onFail
     * @param errorMessage 当请求失败或获得为空Bitmap时告知调用者的错误信息
     */
    public ImageDownloadTask(String url, ImageDownloaderListener listener,
                             String errorMessage) {
        this.url = url;
        this.errorMessage = errorMessage;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // An empty or null url skips the request and ends in onFail with errorMessage.
        if (TextUtils.isEmpty(url))
            return null;
        /**
         * 发送Http请求获取图片资源
         */
        try {
            BasicHttpParams httpParams = new BasicHttpParams();
            /* 从连接池中取连接的超时时间 */
            ConnManagerParams.setTimeout(httpParams, timeout);
            /* 连接池最大连接数 */
            ConnManagerParams.setMaxTotalConnections(httpParams, 10);
            /* 请求超时 */
            HttpConnectionParams.setSoTimeout(httpParams, timeout);
            /* 连接超时 */
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            /* 设置 是否禁用Nagle算法 */
            HttpConnectionParams.setTcpNoDelay(httpParams, true);
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

            HttpGet httpGet = new HttpGet(url);
            DefaultHttpClient client = new DefaultHttpClient();
            client.setParams(httpParams);

            int retryTime = 0;
            Bitmap imageBitmap = null;
            HttpResponse httpResponse = null;

            // Attempts run 0 to 4, and a retry happens only after an exception or a missing
            // response or entity. Once a body is read the loop stops, even if decodeByteArray
            // cannot decode it and returns null, which then reaches onFail.
            while (retryTime < 5) {
                try {
                    httpResponse = client.execute(httpGet);
                    if (httpResponse != null && httpResponse.getEntity() != null) {
                        byte[] contentByte = EntityUtils.toByteArray(httpResponse.getEntity());
                        if (contentByte != null) {
                            imageBitmap = BitmapFactory.decodeByteArray(contentByte, 0, contentByte.length);
                            break;
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    SogouPlus.onException(e);
                } catch (IOException e) {
                    e.printStackTrace();
                    SogouPlus.onException(e);
                }
                retryTime++;
            }
            // Shuts down the client's connections after the loop, whether or not a bitmap was
            // produced.
            client.getConnectionManager().shutdown();
            return imageBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            SogouPlus.onException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // With no listener the method returns before super.onPostExecute runs.
        if (listener == null)
            return;

        if (result == null) {
            // Every failure uses code 0, so the caller can tell causes apart only by the message
            // it supplied.
            listener.onFail(0, errorMessage);
        } else {
            listener.onSucc(result);
        }
        super.onPostExecute(result);
    }

}
