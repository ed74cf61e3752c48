/*
 * Runs screen sharing as a bound foreground service: onCreate posts a notification and goes
 * foreground, and clients reach the instance through ScreenRecordServiceBinder and call start with
 * a room id, token, push config and MediaProjection. start builds a LivePusher over screen and
 * audio capture, fetches publish info, assembles the push URL from it and starts the pusher. One
 * listener turns the pusher's state changes, events and errors into broadcasts on BROADCAST_ACTION
 * and sends live_start to the room. stop, also run from onDestroy, releases the pusher and sends
 * live_over.
 */
package com.pelvador.lss.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.pelvador.framework.VHAPI;
import com.pelvador.framework.logger.L;
import com.pelvador.framework.logger.LogInfo;
import com.pelvador.logmanager.LogReporter;
import com.pelvador.player.Constants;
import com.pelvador.player.VHPlayerListener;
import com.pelvador.push.LivePusher;
import com.pelvador.push.VHScreenCapture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能:视频推流相关封装
 */
public class VHScreenRecordService extends Service {
    private static final String TAG = "VHScreenRecordService";
    private LivePusher livePusher;
    private String mRoomId;
    private String mURL;
    private String mAccessToken;
    /**
     * Action of the status broadcasts; their int extra state is 0 for start, 1 for stop, 2 for an
     * event and 3 for an error, with msg as a string extra.
     */
    public static final String BROADCAST_ACTION = "com.pelvador.aps.status";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder returns this same service instance.
        return new ScreenRecordServiceBinder();
    }

    public class ScreenRecordServiceBinder extends Binder {
        public VHScreenRecordService getService() {
            return VHScreenRecordService.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 创建服务通知频道
        final String CHANNEL_ONE_ID = "pelvador_screen_record";
        final String CHANNEL_ONE_NAME = "pelvador screenRecord";
        NotificationChannel notificationChannel = null;
        Notification.Builder builder = new Notification.Builder(this);
        // Notification channels exist only from Android O, so the channel is created and attached
        // only there; the notification is built either way because startForeground needs one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            builder.setChannelId(CHANNEL_ONE_ID);
        }
        Notification notification = builder.build();
        // The service goes foreground with notification id 1 as soon as it is created, before any
        // start call.
        startForeground(1, notification);
    }

    @Override
    public void onDestroy() {
        // Destroying the service stops the pusher and sends live_over, the same as an explicit
        // stop.
        stop();
        super.onDestroy();
    }

    /**
     * 开始直播
     */
    public void start(final String roomId, String accessToken, VHLivePushConfig config, MediaProjection mp) {
        // Soft encoding is forced on the passed config object, so the caller's config is changed
        // too.
        config.encodeType = VHLivePushFormat.ENCODE_TYPE_SOFT;
        // A pusher is created only when none exists, so config and mp take effect only on the
        // first call after creation or after stop; later calls reuse the existing capture. It is
        // created even when the arguments checked below are invalid.
        if (livePusher == null) {
            livePusher = new LivePusher(new VHScreenCapture(config, mp), new VHAudioCapture(), config);
            livePusher.setListener(listener);
        }
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(accessToken)) {
            //无效参数
            return;
        }
        // Only STOP and IDLE start a dispatch; START only warns and END only logs an error.
        switch (livePusher.getState()) {
            case START:
                L.w(TAG, "livepusher already started");
                break;
            case STOP:
            case IDLE:
                disPatchURL(roomId, accessToken);
                break;
            case END:
                L.e(TAG, "status error:audioCapture already released");
                break;
        }
    }

    /**
     * 停止录屏并结束本次活动
     */
    public void stop() {
        // The pusher is nulled so the next start builds a new one; live_over is sent only when a
        // pusher existed.
        if (livePusher != null) {
            livePusher.stop();
            livePusher = null;
            try {
                JSONObject object = new JSONObject();
                object.put("type", "live_over");
                // Appending an empty string turns a null token or room id into the text "null".
                VHAPI.sendMsg(object.toString(), mAccessToken + "", "service_room", mRoomId + "", null,
                        null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One listener, attached to each created pusher and also called directly by disPatchURL; every
     * callback ends in a broadcast except the BUFFER state, which matches no case.
     */
    private VHPlayerListener listener = new VHPlayerListener() {
        @Override
        public void onStateChanged(Constants.State state) {
            switch (state) {
                case START:
                    broStateChanged(0, null);
                    JSONObject object = new JSONObject();
                    try {
                        // The message holds only its type; the room goes to sendMsg as the target.
                        object.put("type", "live_start");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    VHAPI.sendMsg(object.toString(), mAccessToken, "service_room", mRoomId, null, null);
                    // Screen-share start is tracked as event 113104 each time the state reaches
                    // START.
                    trackScreenShareEvent();

                    break;
                case STOP:
                    broStateChanged(1, null);
                    break;
            }
        }

        @Override
        public void onEvent(int errorCode, String msg) {
            broStateChanged(2, msg);

        }

        @Override
        public void onError(int errorCode, int errorType, final String msg) {
            broStateChanged(3, msg);
        }
    };

    private void broStateChanged(int state, String msg) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION);
        intent.putExtra("state", state);
        // msg is null for the start and stop broadcasts.
        intent.putExtra("msg", msg);
        sendBroadcast(intent);
    }

    /**
     * Publish arguments from the reply; in this service they are the only source of the push URL.
     */
    private class DispatchParam {
        String token = "";
        String mixer = "";
        String accesstoken = "";
        String vhost = "";
        List<String> urls;
        String roomId;

        String getURL() {
            return urls.get(0) +
                    "?vhost=" + vhost +
                    "?token=" + token +
                    "?webinar_id=" + roomId +
                    "?ismix=0?mixserver=" + mixer +
                    "?accesstoken=" + accesstoken +
                    "/" +
                    roomId;
        }
    }

    /**
     * Guards against overlapping publish-info requests; either callback clears it before any
     * parsing.
     */
    private boolean dispatching = false;

    private void disPatchURL(final String roomId, final String accessToken) {
        if (dispatching) {
            return;
        }
        dispatching = true;
        // Called through the listener, so clients get an event broadcast (state 2) with empty msg;
        // BUFFER produces no broadcast.
        listener.onEvent(-257, "");
        listener.onStateChanged(Constants.State.BUFFER);
        VHAPI.getPublishInfo(roomId, accessToken, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(TAG, e.getMessage());
                dispatching = false;
                trackInitEvent("-1");
                // Errors go straight from the callback without being posted elsewhere, so the
                // broadcast is sent on whatever thread runs the callback.
                listener.onError(1, -1, "error network,please try later！");

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dispatching = false;
                final String content = response.body().string();
                try {
                    JSONObject obj = new JSONObject(content);
                    String msg = obj.optString("msg");
                    int code = obj.optInt("code");
                    // Any code but 200, including a missing one read as 0, goes to the error
                    // branch.
                    if (code == 200) {
                        JSONObject dataObj = obj.optJSONObject("data");
                        JSONObject publishObj = dataObj.optJSONObject("publish_server");
                        JSONObject logObj = dataObj.optJSONObject("log_info");

                        DispatchParam dispatchParam = new DispatchParam();
                        JSONArray array = publishObj.optJSONArray("publish_domainname");
                        List<String> urls = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            urls.add(array.optString(i));
                        }
                        dispatchParam.urls = urls;

                        JSONObject arg = publishObj.optJSONObject("publish_args");

                        dispatchParam.accesstoken = arg.optString("accesstoken");
                        dispatchParam.token = arg.optString("token");
                        dispatchParam.mixer = arg.optString("mixer");
                        dispatchParam.vhost = arg.optString("vhost");
                        dispatchParam.roomId = roomId;
                        // The log room id is always the dispatched room here, with no override.
                        LogInfo.getInstance().roomId = roomId;
                        mRoomId = roomId;
                        mAccessToken = accessToken;
                        // The URL is always assembled from publish args in the DispatchParam
                        // layout; an empty domain list throws into the catch.
                        mURL = dispatchParam.getURL();
                        // stop() may clear the pusher on another thread while the request is in
                        // flight, so it is read once. Then nothing starts, but success is still
                        // tracked.
                        LivePusher pusher = livePusher;
                        if (null != pusher) {
                            pusher.setLogParam(LogInfo.getInstance().toString());
                            pusher.start(mURL);
                        }
                        trackInitEvent();
                    } else {
                        trackInitEvent(code + ":" + msg);
                        listener.onError(1, -1, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(1, -1, "初始化视频信息失败！");
                    trackInitEvent("-2");
                }

            }
        });
    }


    /**
     * Failure record: the error text is set before event 2002 is collected with false. Texts are
     * -1 for network, -2 for a parse failure and "code:msg" for a non-200 reply. mRoomId is set
     * only on success, so a first failed dispatch carries no roomId key.
     */
    private void trackInitEvent(String errMsg) {
        JSONObject object = new JSONObject();
        try {
            object.put("roomId", mRoomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogReporter.getInstance().setErr(errMsg);
        LogReporter.getInstance().onCollection("2002", false, object);
    }

    /**
     * Success record for event 2002; mRoomId was just set by this dispatch.
     */
    private void trackInitEvent() {
        JSONObject object = new JSONObject();
        try {
            object.put("roomId", mRoomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogReporter.getInstance().onCollection("2002", object);
    }

    private void trackScreenShareEvent() {
        JSONObject object = new JSONObject();
        try {
            object.put("action", "start");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogReporter.getInstance().onCollection("113104", object);

    }
}
