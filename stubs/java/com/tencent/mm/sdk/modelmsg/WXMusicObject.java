/*
 * Stand-in for com.tencent.mm.sdk.modelmsg.WXMusicObject of the WeChat SDK: a music link.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXMusicObject implements WXMediaMessage.IMediaObject {
    public String musicUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxmusicobject_musicUrl", musicUrl);
    }
}
