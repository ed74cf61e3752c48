package com.pelvador.logmanager;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.logger.L;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts each collected event to the API server's log route, with the last error set.
 */
public class LogReporter {

    private static final String TAG = "LogReporter";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static LogReporter sInstance;

    private final OkHttpClient mClient = new OkHttpClient();
    private volatile String mErr = "";

    public static synchronized LogReporter getInstance() {
        if (sInstance == null) {
            sInstance = new LogReporter();
        }
        return sInstance;
    }

    public void setErr(String msg) {
        mErr = msg;
    }

    public void onCollection(String key, JSONObject data) {
        onCollection(key, true, data);
    }

    /**
     * Reports data whose base log data (LogInfo's fields) the caller has put in already.
     */
    public void onCollectionWithBData(String key, JSONObject data) {
        onCollection(key, true, data);
    }

    /**
     * @param ok false for a failure, which the last error set describes
     */
    public void onCollection(String key, boolean ok, JSONObject data) {
        // nothing is reported before PelvadorSDK.init gives the server
        HttpUrl url = HttpUrl.parse(PelvadorSDK.getInstance().getServerAddress() + "/api/log");
        if (url == null) {
            return;
        }
        JSONObject report = new JSONObject();
        try {
            report.put("key", key);
            report.put("ok", ok);
            report.put("err", mErr);
            report.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = new Request.Builder().url(url).post(RequestBody.create(report.toString(), JSON)).build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(TAG, "report " + key + " failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
