package com.daldezo.turf;

/**
 * Device id, locale and HTTP POST the engine asks of the Java side.
 */
interface HttpHandlerInterface {
    String did();
    String userLocale();
    byte[] byteArrayFromUrlWithPost(String url, byte[] body);
}
