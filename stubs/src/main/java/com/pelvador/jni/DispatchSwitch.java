package com.pelvador.jni;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the native dispatch switch. On its own thread it asks the delegate for the dispatch
 * data, reports the resolutions in it and starts the requested one, else "same", else the first.
 * The model that Init sets holds for the Start that follows; PushMsgInfo dispatches again only
 * between a Start and a Stop.
 */
public class DispatchSwitch {

    public enum PelvaDorDispatchSwitchModel {
        kPelvaDorNoSwitchOriginalResolutionModel;

        public int getValue() {
            return ordinal();
        }
    }

    public interface DispatchSwitchDelegate {
        void OnStartWithUrl(String url, String resolution);

        void OnDispatchWithUrl(String url);

        void OnStopPlay();

        void OnSupportResolutions(String resolution);

        void OnPlayEvent(int code, String content);

        int GetBufferTimeSec();

        String GetDefaultPlayUrls();

        String GetDispatchUrl();
    }

    private static DispatchSwitch sInstance;

    private final ExecutorService mThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "DispatchSwitch");
        thread.setDaemon(true);
        return thread;
    });
    private volatile DispatchSwitchDelegate mDelegate;
    private volatile String mData = "";
    private String mResolution;
    private String mStreamType;
    private int mModel = -1;
    private boolean mStarted;

    public static synchronized DispatchSwitch getInstance() {
        if (sInstance == null) {
            sInstance = new DispatchSwitch();
        }
        return sInstance;
    }

    public void SetDelegate(DispatchSwitchDelegate delegate) {
        mDelegate = delegate;
    }

    public void Init(final int model) {
        mThread.execute(() -> mModel = model);
    }

    public void Start(final String resolution, final String streamType) {
        mThread.execute(() -> {
            mStarted = true;
            dispatch(resolution, streamType);
            mModel = -1;
        });
    }

    public void PushMsgInfo() {
        mThread.execute(() -> {
            if (mStarted) {
                dispatch(mResolution, mStreamType);
            }
        });
    }

    public void Stop() {
        mThread.execute(() -> {
            mStarted = false;
            mDelegate.OnStopPlay();
        });
    }

    public void Reset() {
        mThread.execute(() -> {
            mData = "";
            mResolution = null;
            mModel = -1;
        });
    }

    public void SetPlayEvent(final int code, final String content) {
        mThread.execute(() -> mDelegate.OnPlayEvent(code, content));
    }

    public void SetDispatchData(String data) {
        mData = data;
    }

    private void dispatch(String resolution, String streamType) {
        DispatchSwitchDelegate delegate = mDelegate;
        delegate.OnDispatchWithUrl(delegate.GetDispatchUrl());
        try {
            JSONObject data = new JSONObject(mData).getJSONObject("data");
            JSONArray list = new JSONArray();
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (data.optJSONObject(key) != null) {
                    list.put(key);
                }
            }
            delegate.OnSupportResolutions(list.toString());
            // the original-resolution model plays "same"
            boolean original = mModel == PelvaDorDispatchSwitchModel.kPelvaDorNoSwitchOriginalResolutionModel.getValue();
            if (original || data.optJSONObject(resolution) == null) {
                resolution = data.has("same") ? "same" : list.getString(0);
            }
            mResolution = resolution;
            mStreamType = streamType;
            delegate.OnStartWithUrl(data.getJSONObject(resolution).optString(streamType), resolution);
        } catch (JSONException e) {
            // nothing to play from: a play error
            delegate.OnPlayEvent(3, e.getMessage());
        }
    }
}
