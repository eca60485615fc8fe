/*
 * Gives every share manager one helper that sends a sg_passport_share analytics event through
 * SogouPlus, tagged with the provider name.
 */
package com.evrovan.passportsdk.share.manager;

import android.content.Context;

import com.evrovan.plus.SogouPlus;

import java.util.HashMap;
import java.util.Map;

public abstract class ShareManagerImpl  implements IShareManager {
    
    protected void reportShareEvent(Context context,  String type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("provider", type);
        SogouPlus.onEvent(context, "sg_passport_share", params);
    }
}
