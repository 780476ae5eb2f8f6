/*
 * Package-private callback: onShoutcastInfo carries the parsed stream info, and onError carries
 * the URL and the HTTP response code.
 */
package com.mivorio.dev794332.app951614;

/**
 * Receives the result of reading a live stream's status: its info, or the stream's URL and the
 * response code of a failed lookup.
 */
interface StreamListener {
    void onShoutcastInfo(ShoutcastInfo info);

    void onError(String streamUrl, int responseCode);
}
