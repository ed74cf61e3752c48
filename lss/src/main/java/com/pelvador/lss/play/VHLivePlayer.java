/*
 * Plays a live room for viewers by chaining an HTTP room lookup, a dispatch switch that picks the
 * stream address and resolution, and a native receiver that decodes into the audio and video
 * players. start(roomid, token) fetches the room info, getData stores the dispatch URL, the
 * default server data and the log fields, and the private start() starts the switch and joins the
 * SDK channel. The switch calls back through SwitchDelegate with a URL, then startPlay opens the
 * native stream and sets mPlaying. Native events go to the switch, come back as Messages on a
 * main-looper Handler, and OpenHandlerCallback turns them into listener events or errors. Push
 * messages from the joined channel arrive in onMessage.
 */
package com.pelvador.lss.play;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pelvador.framework.IVHService;
import com.pelvador.framework.VHAPI;
import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.logger.L;
import com.pelvador.framework.logger.LogInfo;
import com.pelvador.jni.DispatchSwitch;
import com.pelvador.jni.PelvadorLiveApi;
import com.pelvador.jni.PelvadorLiveObs;
import com.pelvador.jni.VideoInfo;
import com.pelvador.lss.play.impl.VHAudioPlayer;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 用于观看直播时接入
 */

public class VHLivePlayer implements IVHLivePlayer, IVHService{
    private static final String TAG="VHLivePlayer";
    /**
     * sendMsg uses these two tags to choose between the listener's onError and its onEvent.
     */
    private static final int TYPE_ERROR=1;
    private static final int TYPE_EVENT=2;
    private IVHAudioPlayer mAudioPlayer=null;
    private IVHVideoPlayer mVideoPlayer=null;
    private VHPlayerListener mListener;
    private PelvadorLiveApi 		mAPI 	= null;
    private PelvadorLiveObs		 	mObs = null;
    private DispatchSwitch		mDispatchSwitch= null;
    private Handler 			mDispatcher;

    /**
     * The timeout, reconnect count, buffer length, decoder mode and stream type are written by
     * getParam into the native player's settings; mBufferSeconds is also handed to the switch
     * through GetBufferTimeSec.
     */
    private int 				mConnectTimeout =5000;
    private int 				mReconnectTimes =0;
    private int 				mBufferSeconds =6;
    /**
     * Nothing in this class changes mDecodeMode or mStreamType, so both reach getParam as 1.
     */
    private int 				mDecodeMode =1 ;
    private int 				mStreamType =1;

    //-----------------------------
    private String              mRoomId="";      //roomid
    /**
     * This starts as the resolution asked for, but OnStartWithUrl overwrites it with the
     * resolution the switch actually chose.
     */
    private String              mCurrentDPI=DPI_SAME;//真实dpi
    private String              mCurrentStreamType=RTMP_URL;
    /**
     * This holds the room-info response with its "data" replaced by the default_server object.
     * OnDispatchWithUrl combines it with the switch's URL.
     */
    private String              mDefaultURLS="";  //默认dispatch接口返回的数据
    /**
     * This is built in getData. It is non-empty only between a successful lookup and clear(), and
     * resumeAble depends on that.
     */
    private String              mDispatchURL=""; //dispatchurl  用于恢复播放

    /**
     * This is set only in startPlay, after StartRecv succeeds, and cleared in stopPlay and
     * clear().
     */
    private boolean             mPlaying=false; //如果开始，为true。如果停止或暂停，为false
    private LogInfo             mLogInfo;
    //-----------------------------
    public static class Builder{
        /**
         * Every int field left unset stays 0. The constructor then keeps its defaults for
         * connectTimeout and bufferSeconds, but it copies reconnectTimes as it is.
         */
        private IVHVideoPlayer    videoPlayer;
        private IVHAudioPlayer     audioPlayer;
        private VHPlayerListener listener;
        private int connectTimeout;
        private int reconnectTimes;
        private int bufferSeconds;
        private int decodeMode ;
        private int streamType ;

        public Builder videoPlayer(IVHVideoPlayer player){
            this.videoPlayer=player;
            return this;
        }

        public Builder aideoPlayer(IVHAudioPlayer player){
            this.audioPlayer=player;
            return this;
        }

        public Builder listener(VHPlayerListener listener){
            this.listener=listener;
            return this;
        }

        public Builder bufferSeconds(int seconds){
            this.bufferSeconds=seconds;
            return this;
        }

        public Builder reconnectTimes(int times){
            this.reconnectTimes=times;
            return this;
        }

        public Builder connectTimeout(int timeout){
            this.connectTimeout=timeout;
            return this;
        }

        public VHLivePlayer build(){
            return new VHLivePlayer(this);
        }
    }

    /**
     * When no audio player is supplied, a VHAudioPlayer is used. The observer must be added to the
     * native API before any stream starts so that decoded data and events reach this instance. The
     * Handler is bound to the main looper, so the listener callbacks it dispatches run on the main
     * thread.
     */
    public VHLivePlayer(Builder builder){
        mVideoPlayer=builder.videoPlayer;
        if(builder.audioPlayer!=null)
            mAudioPlayer=builder.audioPlayer;
        else
            mAudioPlayer=new VHAudioPlayer();
        this.mListener=builder.listener;
        if(builder.connectTimeout>0)
            mConnectTimeout=builder.connectTimeout;
        if(builder.bufferSeconds>0)
            mBufferSeconds=builder.bufferSeconds;
        mReconnectTimes=builder.reconnectTimes;
        //-----------------------------
        mAPI=PelvadorLiveApi.getPlayInstance();
        mObs = new PelvadorLiveObs(new VHApiEventCallback());
        mAPI.AddPlayerObs(mObs);

        mDispatcher = new Handler(Looper.getMainLooper(), new OpenHandlerCallback());
        mDispatchSwitch=DispatchSwitch.getInstance();
        mDispatchSwitch.SetDelegate(new SwitchDelegate());
    }

    /**
     * Calls with an empty room id or token, and calls while already playing, are logged and
     * ignored. A call made while a lookup is still pending is dropped in disPatchURL.
     */
    @Override
    public void start(String roomid, String token) {
        if(TextUtils.isEmpty(roomid) || TextUtils.isEmpty(token)){
            L.e(TAG,"roomId or token should not be null");
            return;
        }
        if(mPlaying){
            L.e(TAG,"player has already started");
            return;
        }
        disPatchURL(roomid,token);
    }

    /**
     * pause() stops the stream and the switch, leave() takes this service off the SDK channel, and
     * clear() wipes the lookup data, so resume() does nothing afterwards until start(roomid,
     * token) is called again.
     */
    @Override
    public void stop() {
        pause();
        PelvadorSDK.getInstance().leave(this);
        clear();
    }

    @Override
    public void pause() {
        stopPlay();
        mDispatchSwitch.Stop();
    }

    /**
     * resume() skips the HTTP lookup and restarts the switch with the kept dispatch URL, the
     * current resolution and the current stream type.
     */
    @Override
    public void resume() {
        if(resumeAble()){
            start();
        }
    }

    /**
     * The players are released only after stop(), so the native receiver is stopped before their
     * resources go.
     */
    @Override
    public void release() {
        stop();
        mVideoPlayer.release();
        mAudioPlayer.release();
        if(mDispatchSwitch!=null){
            mDispatchSwitch.Reset();
        }
    }

    @Override
    public boolean resumeAble() {
        return !TextUtils.isEmpty(mDispatchURL);
    }

    /**
     * The new resolution is always stored. It takes effect right away only while playing, by
     * restarting the switch; otherwise the next start uses it.
     */
    @Override
    public void setDPI(String dpi) {
        this.mCurrentDPI=dpi;
        if(this.isPlaying()){
            pause();
            start();
        }
    }

    /**
     * Only the crop resolution calls Init on the switch, with the no-switch original-resolution
     * model. Joining the SDK channel lets onMessage receive stream push messages for mRoomId.
     */
    private void start(){
        if(mCurrentDPI.equals(DPI_CROP)){
            mDispatchSwitch.Init(DispatchSwitch.PelvaDorDispatchSwitchModel.kPelvaDorNoSwitchOriginalResolutionModel.getValue());
        }
        mDispatchSwitch.Start(mCurrentDPI,mCurrentStreamType);
        PelvadorSDK.getInstance().join(this);
    }

    public boolean isPlaying(){
        return this.mPlaying;
    }


    /**
     * mLoading guards disPatchURL so that only one room lookup runs at a time. Both the failure
     * path and the response path reset it.
     */
    private boolean   mLoading=false;

    /**
     * On success, the roomid is stored and the private start() runs directly inside the HTTP
     * callback. A failed request is reported as ERROR_CONNECT on the main looper.
     */
    private void disPatchURL(final String roomid,final String ticket) {
        if(mLoading){
            return;
        }
        mLoading=true;
        VHAPI.getWatchLiveInfo(roomid, ticket, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mLoading = false;
                mDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        sendMsg(TYPE_ERROR, ERROR_CONNECT, "");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                L.i(TAG,str);
                if(getData(str, roomid, ticket)) {
                    mRoomId = roomid;
                    start();
                }else{
                    // A refusal or an answer that can't be used fails the start like a failed request.
                    mDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            sendMsg(TYPE_ERROR, ERROR_CONNECT, "");
                        }
                    });
                }
                mLoading = false;
            }
        });
    }

    //-----------------------------
    /**
     * 播放相关回调
     */
    class VHApiEventCallback implements PelvadorLiveObs.LiveCallback {

        /**
         * Decoded frames and PCM buffers go straight to the players from the native callback,
         * without passing through the Handler.
         */
        @Override
        public void notifyVideoData(byte[] data) {
            mVideoPlayer.play(data);
        }

        @Override
        public int notifyAudioData(byte[] pData, int size) {
            mAudioPlayer.play(pData,size);
            // The audio callback always returns 1 after handing the buffer to the audio player.
            return 1;
        }

        @Override
        public void onHardDecodeVideoData(byte[] data, int size, int width, int height, long timestamp) {

        }

        @Override
        public VideoInfo insertHardDecodedData() {
            return null;
        }

        /**
         * Native events are handed to the dispatch switch. The events the listener sees arrive
         * later through SwitchDelegate.OnPlayEvent as Message codes.
         */
        @Override
        public void notifyEvent(int evt_code, String evt_msg) {
            //这里只做消息分发操作
            mDispatchSwitch.SetPlayEvent(evt_code, evt_msg);
        }
    }


    /**
     * 消息分发
     */
    class OpenHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Codes not listed here are dropped. Playback errors (3) and receive errors (7) report
            // an error and then pause(), which stops both the stream and the switch.
            switch (msg.what) {
                case 2: { //开始播放
                    sendMsg(TYPE_EVENT,EVENT_STATUS_STARTED,"");
                }break;
                case 4: { //缓冲开始
                    sendMsg(TYPE_EVENT,EVENT_START_BUFFER,"");
                }break;
                case 5: { //缓冲结束
                    sendMsg(TYPE_EVENT,EVENT_STOP_BUFFER,"");
                }break;
                case 3: { //播放出错
                    sendMsg(TYPE_ERROR, ERROR_CONNECT,"");
                    pause();
                }break;
                case 10: { //下载速度
                    sendMsg(TYPE_EVENT, EVENT_DOWNLOAD_SPEED,(String)msg.obj);
                }break;
                case 7: { //接收出错
                    sendMsg(TYPE_ERROR, ERROR_REC,"");
                    pause();
                }break;
                case 12:{ //视频尺寸改变
                    try {
                        // A missing width or height reads as 0 through optInt. The video player is
                        // re-initialized before the listener gets the raw size JSON. Bad JSON only
                        // prints a stack trace and sends no event.
                        String size=(String)msg.obj;
                        JSONObject json=new JSONObject(size);
                        int width=json.optInt("width");
                        int height=json.optInt("height");
                        mVideoPlayer.init(width,height);
                        sendMsg(TYPE_EVENT, EVENT_VIDEO_SIZE_CHANGED,size);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }break;
                case 13:{ //音频参数改变
                    try {
                        JSONObject json=new JSONObject((String)msg.obj);
                        int nBitsPerSample=json.optInt("bitsPerSample");
                        int nChannels=json.optInt("numOfChannels");
                        int nSamplesPerSecond=json.optInt("samplesPerSecond");

                        // The raw values are mapped to codes before init: 16 bits becomes 2 and
                        // any other depth becomes 3; 1 channel becomes 4 and any other count
                        // becomes 12. For example,
                        // {"bitsPerSample":16,"numOfChannels":2,"samplesPerSecond":44100} calls
                        // init(44100, 12, 2).
                        nBitsPerSample = nBitsPerSample == 16 ? 2 : 3;
                        nChannels = nChannels== 1 ? 4 : 12;

                        // A player that is already ready is released first, so a change in the
                        // audio format opens a new output instead of keeping the old one.
                        if (mAudioPlayer.isReady()) {
                            mAudioPlayer.release();
                            mAudioPlayer.init(nSamplesPerSecond, nChannels, nBitsPerSample);
                        }else{
                            mAudioPlayer.init(nSamplesPerSecond, nChannels, nBitsPerSample);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }break;
                case 23:{ //流信息
                    sendMsg(TYPE_EVENT, EVENT_STREAM_MSG, (String)msg.obj);
                }
                break;
            }
            // Returning false lets the Handler run its own handleMessage, which has no subclass
            // here and so does nothing more.
            return false;
        }
    }
    /**
     * 分发开关相关回调
     */
    class SwitchDelegate implements DispatchSwitch.DispatchSwitchDelegate{
        /**
         * This runs on the switch's thread. The resolution is stored at once, while the event and
         * startPlay are posted to the main looper, so the DPI-changed event always comes before
         * the stream opens.
         */
        public void OnStartWithUrl(final String url, final String resolution) {
            //定义真实的dpi
            L.i(TAG, "OnStartWithUrl:url="+url+",resolution="+resolution);
            mCurrentDPI=resolution;
            mDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    sendMsg(TYPE_EVENT, EVENT_DPI_CHANGED, mCurrentDPI);
                    startPlay(url);
                }
            });
        }

        /**
         * This runs synchronously on the caller's thread. The switch's URL and the stored default
         * server data are combined by VHAPI.getDispatchURL, and the result is passed back to the
         * switch.
         */
        public void OnDispatchWithUrl(String url) {
            //初始数据进行组装
            String result= VHAPI.getDispatchURL(url,mDefaultURLS);
            L.i(TAG, " url == "+url+"   result:"+result);
            mDispatchSwitch.SetDispatchData(result);
        }

        public void OnStopPlay() {
            mDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    stopPlay();
                }
            });
        }

        public void OnSupportResolutions(final String resolution) {
            mDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    sendMsg(TYPE_EVENT, EVENT_DPI_LIST, resolution);
                }
            });
        }

        /**
         * The event code becomes Message.what, so OpenHandlerCallback's cases are switch event
         * codes, not the IVHLivePlayer constants.
         */
        public void OnPlayEvent(int code, String content) {
            Message msg = Message.obtain();
            msg.what=code;
            msg.obj=content;
            mDispatcher.sendMessage(msg);
        }

        public int GetBufferTimeSec() {
            return mBufferSeconds;
        }

        /**
         * This always returns an empty string, so the switch gets default play URLs only through
         * OnDispatchWithUrl and SetDispatchData.
         */
        public String GetDefaultPlayUrls() {
            return "";
        }

        public String GetDispatchUrl() {
            return mDispatchURL;
        }
    }

    @Override
    public String getChannelId() {
        return mRoomId;
    }

    /**
     * Only the "event" field decides the action. StreamStart and StreamOver send the "data" object
     * as a string, or "" when it is absent. StreamConverted makes the switch push its message
     * info. Other types are ignored, and bad JSON is only printed.
     */
    @Override
    public void onMessage(String s) {
        if(TextUtils.isEmpty(s)) return;
        try {
            JSONObject json=new JSONObject(s);
            String type=json.optString("event");
            JSONObject data=json.optJSONObject("data");
            if(!TextUtils.isEmpty(type)){
                if(type.equals("StreamStart")){
                    sendMsg(TYPE_EVENT, EVENT_STREAM_START,data==null?"":data.toString());
                }else if(type.equals("StreamOver")){
                    sendMsg(TYPE_EVENT, EVENT_STREAM_STOP,data==null?"":data.toString());
                }else if(type.equals("StreamConverted")){
                    mDispatchSwitch.PushMsgInfo();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a listener, every event and error is dropped. A type other than the two tags is also
     * ignored.
     */
    private void sendMsg(int type,int code,String content){
        if(mListener==null){
            return;
        }
        switch (type){
            case TYPE_EVENT:
                mListener.onEvent(code,content);
                break;
            case TYPE_ERROR:
                mListener.onError(code,content);
                break;
        }
    }
    //----------------------------

    private void clear() {
        // Each field is reset to its constructor default. Emptying mDispatchURL is what makes
        // resumeAble() return false after stop().
        this.mRoomId="";
        this.mCurrentDPI=DPI_SAME;
        this.mCurrentStreamType=RTMP_URL;
        this.mDefaultURLS="";
        this.mDispatchURL="";
        this.mPlaying=false;
        this.mLogInfo=null;
    }

    /**
     * Parameters and log info must be set before StartRecv. A negative result reports
     * ERROR_CONNECT and leaves mPlaying false with the audio player not started, so a later
     * stopPlay does nothing.
     */
    private void startPlay(String url) {
        mAPI.SetParam(getParam(),PelvadorLiveApi.LiveCreateType.kLivePlayer.getValue());
        if(mLogInfo!=null)
            mAPI.SetMonitorLogParam(mLogInfo.toString()); //上报用参数
        if( mAPI.StartRecv(url) < 0){
            sendMsg(TYPE_ERROR, ERROR_CONNECT, "播放失败");
            return;
        }
        mAudioPlayer.start();
        mPlaying = true;
    }

    /**
     * The mPlaying check makes repeated pause or stop calls emit EVENT_STATUS_STOPED and stop the
     * native receiver only once.
     */
    private void stopPlay() {
        if(mPlaying){
            mAPI.StopRecv();
            mAudioPlayer.stop();
            mPlaying=false;
            sendMsg(TYPE_EVENT,EVENT_STATUS_STOPED,"");
        }
    }

    /**
     * With the defaults this gives watch_timeout 5000, watch_reconnect_times 0, buffer_time 6,
     * video_decoder_mode 1, platform 5, device_type set to the device model, device_identifier ""
     * and live_format 1.
     */
    private String getParam(){
        JSONObject json = new JSONObject();
        try {
            json.put("watch_timeout", mConnectTimeout);
            json.put("watch_reconnect_times",this.mReconnectTimes);
            json.put("buffer_time", mBufferSeconds);
            json.put("video_decoder_mode",this.mDecodeMode);
            json.put("platform",5);
            json.put("device_type",Build.MODEL);
            json.put("device_identifier","");
            json.put("live_format",this.mStreamType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * This returns true only for code 200 when "data" and its "default_server" are both present.
     * If either is missing, the resulting exception is caught and false is returned, although the
     * log fields may already be filled in.
     */
    private boolean getData(String data,String id,String token) {
        boolean flag=false;
        try {
            if (!TextUtils.isEmpty(data)) {
                JSONObject jsonObject = new JSONObject(data);
                int code = jsonObject.optInt("code");
                if (code == 200) {//成功
                    JSONObject content = jsonObject.optJSONObject("data");
                    JSONObject dataObject=content.optJSONObject("default_server");
                    JSONObject logObject=content.optJSONObject("log_info");
                    if(logObject!=null){
                        mLogInfo=new LogInfo();
                        mLogInfo.session_id=logObject.optString("session_id");
                        mLogInfo.uid=logObject.optString("uid");
                        mLogInfo.ip=logObject.optString("ip");
                        mLogInfo.third_party_user_id=logObject.optString("third_party_user_id");
                        mLogInfo.account_id=logObject.optString("account_id");
                        mLogInfo.app_name=logObject.optString("app_name");
                        mLogInfo.roomId=id;
                    }
                    String dispatch_server = content.optString("dispatch_server");
                    String rand = dataObject.optString("rand");
                    // For example, dispatch_server S, id 123 and rand r give S +
                    // "/api/dispatch_play?webinar_id=123&rand=r&uid=id".
                    mDispatchURL = dispatch_server + "/api/dispatch_play" + "?webinar_id="+id+"&rand="+rand+"&uid=id";
                    // The whole response is kept, but with "data" narrowed to the default_server
                    // object; the switch later reads this string through OnDispatchWithUrl.
                    jsonObject.put("data", dataObject);
                    mDefaultURLS=jsonObject.toString();
                    L.i(TAG, "mDefaultURLS:" +mDefaultURLS);
                    flag=true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return flag;
    }
}
