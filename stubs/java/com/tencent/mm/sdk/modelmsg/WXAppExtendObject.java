/*
 * Stand-in for com.tencent.mm.sdk.modelmsg.WXAppExtendObject of the WeChat SDK: app data (extInfo, a file path or file data).
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;
    public String filePath;
    public byte[] fileData;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxappextendobject_extInfo", extInfo);
        bundle.putString("_wxappextendobject_filePath", filePath);
        bundle.putByteArray("_wxappextendobject_fileData", fileData);
    }
}
