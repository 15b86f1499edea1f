// Stand-in for the video cloud SDK's EZOpenSDKListener: the callback that tells how a local
// recording ended.
package com.videogo.openapi;

public class EZOpenSDKListener {
    public enum EZStreamDownloadError {
        NOT_RECORDING,
        WRITE_FAILED
    }

    public interface EZStreamDownloadCallback {
        void onSuccess(String filepath);

        void onError(EZStreamDownloadError code);
    }
}
