package com.nd.android.smartcan.network;

/**
 * Options of the transport that hold for every request.
 */
public final class NetworkOptions {

    /**
     * Turns the URL of a request into the one it is sent to; the request keeps its own host name in
     * the Host header.
     */
    public interface UrlConverter {
        String convert(String url);
    }

    private static volatile UrlConverter sUrlConverter;

    private NetworkOptions() {
    }

    /**
     * @param converter null sends each request to its own URL.
     */
    public static void setUrlConverter(UrlConverter converter) {
        sUrlConverter = converter;
    }

    public static UrlConverter getUrlConverter() {
        return sUrlConverter;
    }
}
