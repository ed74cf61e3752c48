/*
 * Extends LivePusher so a broadcast can be started from a room id and access token instead of a
 * stream URL. start checks the pusher state and, from IDLE or STOP, asks VHLssApi for publish
 * info. The reply is parsed in a runnable posted to mDispatcher, which resolves the push URL,
 * fills LogInfo and passes the URL to the inherited start. The room id and token from the last
 * successful dispatch are kept in fields and reused when changeState reaches START, which sends
 * live_start, and by pause, which sends live_over. Each dispatch outcome is reported to
 * LogReporter as event 2002.
 */
package com.pelvador.lss.push;

import android.text.TextUtils;

import com.pelvador.framework.VHAPI;
import com.pelvador.framework.PelvadorSDK;
import com.pelvador.logmanager.L;
import com.pelvador.logmanager.LogInfo;
import com.pelvador.logmanager.LogReporter;
import com.pelvador.logmanager.VLog;
import com.pelvador.lss.VHLssApi;
import com.pelvador.player.Constants;
import com.pelvador.push.IVHCapture;
import com.pelvador.push.LivePusher;
import com.pelvador.push.VHLivePushConfig;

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
public class VHLivePusher extends LivePusher {
    private static final String TAG = "VHLivePusher";

    private String mRoomId;
    private String mURL;
    private String mAccessToken;

    /**
     * Room id used for log reports when non-empty; otherwise the dispatched room id is used. It
     * takes effect only if set before a dispatch reply is handled.
     */
    private String logReportRoomId = "";

    public VHLivePusher(IVHCapture videoCapture, IVHCapture audioCapture, VHLivePushConfig config) {
        super(videoCapture, audioCapture, config);
        // The identifier is the SDK app id, read once at construction.
        setIdentifier(PelvadorSDK.getInstance().getAPP_ID());
    }

    public void setLogReportRoomId(String id) {
        this.logReportRoomId = id;
    }


    /**
     * 开始直播
     */
    public void start(final String roomId, String accessToken) {
        // An empty room id or token returns silently, with no state change, event or error
        // callback.
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(accessToken)) {
            //无效参数
            return;
        }
        // Only IDLE and STOP start a dispatch; START only logs a warning and END, after capture
        // release, logs an error, so calling start while live does nothing beyond logging.
        switch (getState()) {
            case START:
                L.w(TAG, "livepusher already started");
                break;
            case IDLE:
            case STOP:
                disPatchURL(roomId, accessToken);
                break;
            case END:
                L.e(TAG, "status error:audioCapture already released");
                break;
        }
    }


    @Override
    public void pause() {
        // The superclass pause runs first; then live_over is sent using mRoomId and mAccessToken,
        // which only a successful dispatch sets, so before one they are null and JSONObject.put
        // leaves the room key out.
        super.pause();
        JSONObject object = new JSONObject();
        try {
            object.put("type", "live_over");
            object.put("room", mRoomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        VHAPI.sendMsg(object.toString(), mAccessToken, "service_room", mRoomId,
                null,
                null);
    }

    @Override
    protected void changeState(Constants.State state) {
        // The superclass applies the state first; only START adds work here by sending live_start
        // to the room, while other states, such as the BUFFER set during dispatch, pass through
        // unchanged.
        super.changeState(state);
        switch (state) {
            case START:
                JSONObject object = new JSONObject();
                try {
                    object.put("type", "live_start");
                    object.put("room", mRoomId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                VHAPI.sendMsg(object.toString(), mAccessToken, "service_room", mRoomId, null, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        VLog.e("Jooper", "---> onFailure");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read as a string only to log it; an OkHttp body can be read
                        // just once.
                        VLog.e("Jooper", "---> onResponse " + response.body().string());

                    }
                });
                break;
        }
    }

    /**
     * Publish arguments from the dispatch reply, used to assemble a push URL only when the reply
     * carries no pushUrl.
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
     * Set while a publish-info request is in flight, so overlapping start calls send one request;
     * either callback clears it before any parsing.
     */
    private boolean dispatching = false;

    private void disPatchURL(final String roomId, final String accessToken) {
        if (dispatching) {
            return;
        }
        dispatching = true;
        // Event -257 and the BUFFER state are reported before the request, so listeners see
        // buffering while publish info is fetched.
        sendEvent(-257, "");
        changeState(Constants.State.BUFFER);
        VHLssApi.getPublishInfo(roomId, accessToken, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(TAG, e.getMessage());
                dispatching = false;
                trackInitEvent("-1");
                // The failure is tracked at once, but the error callback is posted to mDispatcher,
                // like the success path.
                mDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        sendError(1, -1, "error network,please try later！");

                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dispatching = false;
                // The body is read in the callback itself and only the resulting string is handed
                // to the posted runnable.
                final String content = response.body().string();
                mDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject obj = new JSONObject(content);
                            String msg = obj.optString("msg");
                            int code = obj.optInt("code");
                            // Only code 200 continues; a missing code reads as 0 through optInt
                            // and goes to the error branch with the server msg.
                            if (code == 200) {
                                JSONObject dataObj = obj.optJSONObject("data");
                                JSONObject publishObj = dataObj.optJSONObject("publish_server");
                                JSONObject logObj = dataObj.optJSONObject("log_info");
                                if (logObj != null) {
                                    // The room id is added to log_info before that object seeds
                                    // LogInfo below.
                                    logObj.put("room_id", roomId);
                                }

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
                                // Room id and token are stored only on success; pause, changeState
                                // and trackInitEvent read them later.
                                mRoomId = roomId;
                                mAccessToken = accessToken;

                                // A server-supplied pushUrl wins; the assembled URL is used only
                                // when pushUrl is absent or empty.
                                String url = dataObj.optString("pushUrl");
                                if (TextUtils.isEmpty(url)) {
                                    mURL = dispatchParam.getURL();
                                } else {
                                    mURL = url;
                                }

                                if (!TextUtils.isEmpty(logReportRoomId)) {
                                    LogInfo.getInstance().roomId = logReportRoomId;
                                } else {
                                    LogInfo.getInstance().roomId = mRoomId;
                                }
                                if (logObj != null) {
                                    VLog.d(TAG, logObj.toString());
                                    LogInfo.getInstance().initBaseData(logObj);
                                }
                                // Log parameters are set before start so the pusher receives the
                                // filled LogInfo.
                                setLogParam(LogInfo.getInstance().toString());

                                // Inherited start with the resolved URL, then a success record.
                                // Any exception in this block, such as a missing publish_server,
                                // publish_domainname or publish_args, lands in the catch, which
                                // reports an error and tracks -2.
                                start(mURL);
                                trackInitEvent();
                            } else {
                                trackInitEvent(code + ":" + msg);
                                sendError(1, -1, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendError(1, -1, "初始化视频信息失败！");

                            trackInitEvent("-2");
                        }
                    }
                });
            }
        });
    }


    public void addExtraLogParam(String info) {
        LogInfo.getInstance().setExtraData(info);
    }


    /**
     * Failure record: the error text is set on the reporter before event 2002 is collected with
     * the false flag. Texts used are -1 for a network failure, -2 for a parse failure and
     * "code:msg" for a non-200 reply.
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
     * Success record for event 2002 with the room id and no error text.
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

}
