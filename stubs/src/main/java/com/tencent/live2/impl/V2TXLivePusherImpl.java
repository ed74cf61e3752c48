package com.tencent.live2.impl;

import android.content.Context;

import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePusher;

/**
 * Stand-in for the LiteAV engine's pusher; the state lives in V2TXLivePusher.
 */
public class V2TXLivePusherImpl extends V2TXLivePusher {

    public V2TXLivePusherImpl(Context context, V2TXLiveDef.V2TXLiveMode mode) {
    }
}
