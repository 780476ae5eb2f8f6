package com.mivorio.dev794332.app951614;

/**
 * Receives the result of reading a live stream's status: its info, or the failed page and response code.
 */
interface StreamListener {
    void onShoutcastInfo(ShoutcastInfo info);

    void onError(String html, int responseCode);
}
