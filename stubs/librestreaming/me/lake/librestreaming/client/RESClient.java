// Stand-in for librestreaming's RESClient (me.lake.librestreaming), which is not served by any
// Maven repository and needs a camera, a video encoder and an RTMP server. Here it keeps only its
// state: prepared with an RTMP address, previewing, streaming.
package me.lake.librestreaming.client;

import android.graphics.SurfaceTexture;

import me.lake.librestreaming.model.RESConfig;

public class RESClient {

    private String rtmpAddr;
    private boolean prepared;
    private boolean previewing;
    private boolean streaming;

    public boolean prepare(RESConfig resConfig) {
        rtmpAddr = resConfig.getRtmpAddr();
        prepared = rtmpAddr != null;
        return prepared;
    }

    public void startPreview(SurfaceTexture surfaceTexture, int width, int height) {
        previewing = prepared;
    }

    public void updatePreview(int width, int height) {
    }

    public void stopPreview(boolean releaseTexture) {
        previewing = false;
    }

    public void startStreaming() {
        streaming = prepared;
    }

    public void stopStreaming() {
        streaming = false;
    }

    public void destroy() {
        prepared = false;
        previewing = false;
        streaming = false;
    }

    public String getRtmpAddr() {
        return rtmpAddr;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public boolean isStreaming() {
        return streaming;
    }
}
