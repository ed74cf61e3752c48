package com.pelvador.beautify;

/**
 * Stand-in for the beauty renderer: beautify is off and a texture passes through unchanged.
 */
public class VHBeautifyKit {

    private static VHBeautifyKit sInstance;

    public static synchronized VHBeautifyKit getInstance() {
        if (sInstance == null) {
            sInstance = new VHBeautifyKit();
        }
        return sInstance;
    }

    public boolean isBeautifyEnable() {
        return false;
    }

    public int renderWithTexture(int width, int height, int textureId) {
        return textureId;
    }

    public void onCameraSwitch(int camera) {
    }

    public void release() {
    }
}
