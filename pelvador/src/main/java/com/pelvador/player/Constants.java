package com.pelvador.player;

public class Constants {

    /**
     * A pusher's state: IDLE before the first start, BUFFER while its publish info is fetched,
     * START while publishing, STOP after stop and END after release.
     */
    public enum State {
        IDLE,
        START,
        BUFFER,
        STOP,
        END
    }
}
