/*
 * Callback for ImageDownloadTask: onSucc receives the Bitmap typed as Object, and onFail receives
 * code 0 and a message.
 */
package com.evrovan.passportsdk.http;

public interface ImageDownloaderListener {

    void onSucc(Object object);

    void onFail(int errorCode, String errorMessage);

}
