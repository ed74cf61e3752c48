package com.pelvador.framework;

import com.pelvador.framework.logger.L;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The requests to the API server whose address PelvadorSDK.init gives. Callbacks run on OkHttp's
 * threads.
 */
public class VHAPI {

    private static final String TAG = "VHAPI";
    private static final OkHttpClient sClient = new OkHttpClient();
    private static final Callback NO_CALLBACK = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            L.e(TAG, call.request().url() + ": " + e.getMessage());
        }

        @Override
        public void onResponse(Call call, Response response) {
            response.close();
        }
    };

    public static void getWatchLiveInfo(String roomId, String token, Callback callback) {
        post("/api/watch_info", room(roomId, token), callback);
    }

    /**
     * The answer carries publish_server with its publish_domainname and publish_args, and its
     * publish_tencent_css, and log_info.
     */
    public static void getPublishInfo(String roomId, String token, Callback callback) {
        post("/api/publish_info", room(roomId, token), callback);
    }

    /**
     * Fetches url on the calling thread: its answer when that has code 200, else defaultURLS.
     */
    public static String getDispatchURL(String url, String defaultURLS) {
        try (Response response = sClient.newCall(new Request.Builder().url(url).build()).execute()) {
            String body = response.body().string();
            if (new JSONObject(body).optInt("code") == 200) {
                return body;
            }
            L.w(TAG, "dispatch refused: " + body);
        } catch (Exception e) {
            L.e(TAG, "dispatch failed: " + e.getMessage());
        }
        return defaultURLS;
    }

    public static void sendMsg(String body, String token, String type, String roomId, Callback callback) {
        sendMsg(body, token, type, roomId, null, callback);
    }

    /**
     * Sends a message of the given type to the room's message streams. ext goes along when given.
     */
    public static void sendMsg(String body, String token, String type, String roomId, String ext, Callback callback) {
        FormBody.Builder form = new FormBody.Builder().add("token", token).add("type", type)
                .add("room_id", roomId).add("body", body);
        if (ext != null) {
            form.add("ext", ext);
        }
        post("/api/send_msg", form, callback);
    }

    private static FormBody.Builder room(String roomId, String token) {
        return new FormBody.Builder().add("app_id", PelvadorSDK.getInstance().getAPP_ID())
                .add("room_id", roomId).add("token", token);
    }

    private static void post(String path, FormBody.Builder form, Callback callback) {
        Request request = new Request.Builder().url(PelvadorSDK.getInstance().getServerAddress() + path)
                .post(form.build()).build();
        sClient.newCall(request).enqueue(callback == null ? NO_CALLBACK : callback);
    }
}
