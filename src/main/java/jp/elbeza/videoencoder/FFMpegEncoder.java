/*
 * Wraps a native video converter: startEncoding calls the static native steps on a new thread in a
 * fixed order (init, open both paths, then decode-and-encode and finalize only if opening returns
 * 0).
 */
package jp.elbeza.videoencoder;

public class FFMpegEncoder {

    static {
        // Runs on first use of the class, so the library is loaded before any native method is
        // called.
        System.loadLibrary("ffmpegenc");
    }

    private String srcFilePath;
    private String desFilePath;

    public FFMpegEncoder(String srcFilePath, String desFilePath) {
        this.srcFilePath = srcFilePath;
        this.desFilePath = desFilePath;
    }

    public static native int decodeAndEncode();

    public void startEncoding() {
        new Thread() {
            public void run() {
                FFMpegEncoder.initEncoder();
                int val = FFMpegEncoder.openFile(srcFilePath, desFilePath);
                // Any nonzero result skips both remaining steps, and startEncoding returns at
                // once, so the caller never sees any step's result.
                if (val == 0) {
                    FFMpegEncoder.decodeAndEncode();
                    FFMpegEncoder.finalizeEncoding();
                }
            }
        }.start();
    }

    public static native int initEncoder();

    public static native int openFile(String srcPath, String desPath);

    public static native int finalizeEncoding();
}
