package com.pelvador.framework.logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameters that go with the monitor log: the server's log_info, the room and the app's extra
 * data. getInstance holds the ones of the current push.
 */
public class LogInfo {

    private static LogInfo sInstance;

    public String session_id = "";
    public String uid = "";
    public String ip = "";
    public String third_party_user_id = "";
    public String account_id = "";
    public String app_name = "";
    public String roomId = "";
    private String mExtraData = "";

    public static synchronized LogInfo getInstance() {
        if (sInstance == null) {
            sInstance = new LogInfo();
        }
        return sInstance;
    }

    /**
     * Takes the fields of the server's log_info; roomId is left as it is.
     */
    public void initBaseData(JSONObject data) {
        session_id = data.optString("session_id");
        uid = data.optString("uid");
        ip = data.optString("ip");
        third_party_user_id = data.optString("third_party_user_id");
        account_id = data.optString("account_id");
        app_name = data.optString("app_name");
    }

    public void setExtraData(String data) {
        mExtraData = data;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("session_id", session_id);
            json.put("uid", uid);
            json.put("ip", ip);
            json.put("third_party_user_id", third_party_user_id);
            json.put("account_id", account_id);
            json.put("app_name", app_name);
            json.put("roomId", roomId);
            json.put("extra", mExtraData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
