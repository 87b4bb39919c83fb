package com.velrator.sdk.net;

/**
 * Callback that is told whether a trackback HTTP GET request succeeded or failed.
 */
public interface IAsyncResult {

    void onTrackBackSuccess();

    void onTrackBackFailure();
}
