/*
 * Builds a pusher for a base type; only TXLIVE_TYPE produces one, and every other outcome returns
 * null.
 */
package com.pelvador.lss_v2.push;

import android.content.Context;

import com.pelvador.logmanager.VLog;
import com.pelvador.lss_v2.VHV2LiveDef;

public interface VHV2PusherFactory {

    static IVHV2Pusher newPusher(Context context, int type) {
        if (type == VHV2LiveDef.VHV2LiveBaseType.TXLIVE_TYPE) {
            VHV2LivePusher rtmpPusher = null;
            try {
                rtmpPusher = new VHV2LivePusher(context);
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
                VLog.e("VHV2PusherFactory", "-----rtmpPusher error----");
            }
            return rtmpPusher;
        } else {
            return null;
        }
    }

}
