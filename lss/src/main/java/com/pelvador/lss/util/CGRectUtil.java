package com.pelvador.lss.util;

/**
 * Lays a picture out inside an area.
 */
public class CGRectUtil {

    public static class CGRect {
        public float x;
        public float y;
        public float width;
        public float height;

        public CGRect(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * src scaled to fit inside dst, centred: 640x480 in 1080x1920 gives 1080x810 at y 555.
     */
    public static CGRect adjustFitScreenFrame(CGRect src, CGRect dst) {
        return centre(src, dst, Math.min(dst.width / src.width, dst.height / src.height));
    }

    /**
     * src scaled to cover dst, centred; x or y is negative where it overflows.
     */
    public static CGRect adjustFullScreenFrame(CGRect src, CGRect dst) {
        return centre(src, dst, Math.max(dst.width / src.width, dst.height / src.height));
    }

    private static CGRect centre(CGRect src, CGRect dst, float scale) {
        float width = src.width * scale;
        float height = src.height * scale;
        return new CGRect(dst.x + (dst.width - width) / 2, dst.y + (dst.height - height) / 2, width, height);
    }
}
