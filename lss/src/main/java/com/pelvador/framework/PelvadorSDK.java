package com.pelvador.framework;

import android.os.Handler;
import android.os.Looper;

import com.pelvador.framework.logger.L;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

/**
 * The SDK's start: the app's id and the address of its API server, and the message streams of the
 * rooms that the players and pushers are in.
 */
public class PelvadorSDK {

    private static final String TAG = "PelvadorSDK";
    private static PelvadorSDK sInstance;

    private String mAppId = "";
    private String mServerAddress = "";
    private final Map<IVHService, Call> mStreams = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // a message stream stays open as long as the service is joined
    private final OkHttpClient mClient = new OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS).build();

    public static synchronized PelvadorSDK getInstance() {
        if (sInstance == null) {
            sInstance = new PelvadorSDK();
        }
        return sInstance;
    }

    /**
     * @param appId         the app's id, sent with each request
     * @param serverAddress the API server, such as http://host:port
     */
    public void init(String appId, String serverAddress) {
        mAppId = appId;
        mServerAddress = serverAddress;
    }

    public String getAPP_ID() {
        return mAppId;
    }

    public String getServerAddress() {
        return mServerAddress;
    }

    /**
     * Opens the message stream of the service's channel, once per service; each message reaches
     * its onMessage on the main thread until leave.
     */
    public synchronized void join(final IVHService service) {
        if (mStreams.containsKey(service)) {
            return;
        }
        HttpUrl url = HttpUrl.get(mServerAddress + "/api/messages").newBuilder()
                .addQueryParameter("channel", service.getChannelId()).build();
        final Call call = mClient.newCall(new Request.Builder().url(url).build());
        mStreams.put(service, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(TAG, "message stream closed: " + e.getMessage());
                closed(service, call);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try (BufferedSource source = response.body().source()) {
                    String line;
                    while ((line = source.readUtf8Line()) != null) {
                        final String message = line;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (joined(service, call)) {
                                    service.onMessage(message);
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    L.i(TAG, "message stream closed: " + e.getMessage());
                }
                closed(service, call);
            }
        });
    }

    public synchronized void leave(IVHService service) {
        Call call = mStreams.remove(service);
        if (call != null) {
            call.cancel();
        }
    }

    private synchronized boolean joined(IVHService service, Call call) {
        return mStreams.get(service) == call;
    }

    private synchronized void closed(IVHService service, Call call) {
        mStreams.remove(service, call);
    }
}
