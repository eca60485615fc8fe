/*
 * Stand-in for com.tencent.mm.sdk.modelmsg.WXEmojiObject of the WeChat SDK: an emoji (a file path or data).
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXEmojiObject implements WXMediaMessage.IMediaObject {
    public String emojiPath;
    public byte[] emojiData;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxemojiobject_emojiPath", emojiPath);
        bundle.putByteArray("_wxemojiobject_emojiData", emojiData);
    }
}
