package com.pelvador.framework;

/**
 * A part of the SDK that takes the messages of a room: PelvadorSDK.join hands it each message of
 * its channel.
 */
public interface IVHService {

    String getChannelId();

    /**
     * @param msg one message, a JSON line
     */
    void onMessage(String msg);
}
