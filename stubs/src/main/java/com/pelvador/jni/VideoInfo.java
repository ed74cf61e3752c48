package com.pelvador.jni;

/**
 * Stand-in for the native media engine's frame record.
 */
public class VideoInfo {
    public byte[] data;
    public int size;
    public int width;
    public int height;
    public long ts;
    public int mediaFormat;
}
