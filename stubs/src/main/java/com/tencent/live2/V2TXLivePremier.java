package com.tencent.live2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the LiteAV engine's global settings. Its licence server refuses every licence: the
 * failed load is posted on the main looper, so it also reaches an observer set after setLicence.
 */
public class V2TXLivePremier {

    private static volatile V2TXLivePremierObserver sObserver;

    public static void setLogConfig(V2TXLiveDef.V2TXLiveLogConfig config) {
        // the engine's own log is not kept by this stand-in
    }

    public static void setLicence(Context context, final String url, String key) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sObserver != null) {
                sObserver.onLicenceLoaded(-1, "licence refused: " + url);
            }
        });
    }

    public static void setObserver(V2TXLivePremierObserver observer) {
        sObserver = observer;
    }

    public abstract static class V2TXLivePremierObserver {
        public void onLicenceLoaded(int result, String reason) {
        }
    }
}
