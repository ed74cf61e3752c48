/*
 * Plays PCM audio by streaming caller-supplied byte chunks into an Android AudioTrack. init builds
 * the track and marks the player ready only when the new track reports the stopped play state.
 * play starts the track the first time it writes and keeps writing after that. release stops and
 * frees the track and clears readiness, so init must run again before play does anything.
 */
package com.pelvador.lss.play.impl;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.pelvador.lss.play.IVHAudioPlayer;

public class VHAudioPlayer implements IVHAudioPlayer {

    private boolean isReady = false;
    private AudioTrack mAudioTrack;
    /**
     * Lower limit in bytes for the track's buffer size.
     */
    public static final int AUDIO_FRAME_SIZE = 4096;

    @Override
    public boolean init(int sampleRate, int channelConfig, int audioFormat) {
        mAudioTrack = null;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // The buffer is at least 4096 bytes; for example, a platform minimum of 3000 becomes 4096
        // and a minimum of 8192 stays 8192.
        minBufferSize = (AUDIO_FRAME_SIZE > minBufferSize)?AUDIO_FRAME_SIZE:minBufferSize;
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        channelConfig, audioFormat,minBufferSize,
                AudioTrack.MODE_STREAM);
        if(mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED){
            isReady = true;
        }else{
            isReady = false;
        }
        return isReady;
    }

    @Override
    public void play(byte[] data,int size) {
        // When init did not succeed, or after release, the chunk is dropped without notice.
        if(isReady){
            if(mAudioTrack.getPlayState()== AudioTrack.PLAYSTATE_PLAYING){
                mAudioTrack.write(data,0,size);
            }else{
                // The track is put into the playing state before the first write, so later calls
                // take the direct write branch.
                mAudioTrack.play();
                mAudioTrack.write(data,0,size);
            }
        }

    }

    @Override
    public void start() {
        if(mAudioTrack!=null&&mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING){
            mAudioTrack.play();
        }
    }
    @Override
    public void stop() {
        if(mAudioTrack!=null&&mAudioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING){
            mAudioTrack.stop();
        }
    }
    @Override
    public boolean isReady() {
        return isReady;
    }
    @Override
    public void release() {
        if(mAudioTrack!=null){
            // Playback stops before the track's native resources are released.
            stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
        isReady = false;
    }

}
