/*
 * Stand-in for the Weibo SDK's BaseMediaObject (com.sina.weibo.sdk.api.BaseMediaObject): the fields
 * of a music, video or web page share that go over to the Weibo app.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public abstract class BaseMediaObject {

    public String actionUrl;
    public String identify;
    public String title;
    public String description;
    public byte[] thumbData;

    public void setThumbImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }
}
