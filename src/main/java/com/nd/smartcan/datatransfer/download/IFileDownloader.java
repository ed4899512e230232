package com.nd.smartcan.datatransfer.download;

import com.nd.smartcan.datatransfer.assist.ContentLengthInputStream;

import java.util.Locale;
import java.util.Map;

/**
 * 文件下载器
 * 
 */
public interface IFileDownloader {


    /**
     * The returned stream carries the content length. Implementations may throw unchecked
     * exceptions for unsupported schemes or failed requests.
     */
    ContentLengthInputStream getStream(String uri, Object extra, Map<String, Object> headers) ;

    /** Represents supported schemes(protocols) of URI. Provides convenient methods for work with schemes and URIs. */
    public static enum Scheme {
        HTTP("http"), HTTPS("https"),

        /** Represents all strings which are not URIs */
        UNKNOWN("");

        String scheme;
        String uriPrefix;

        Scheme(String scheme) {
            this.scheme = scheme;
            uriPrefix = scheme + "://";
        }

        /**
         * Defines scheme of incoming URI.
         * 
         * @param uri URI for scheme detection
         * @return Scheme of incoming URI
         */
        public static Scheme ofUri(String uri) {
            if (uri != null) {
                for (Scheme s : values()) {
                    if (s.belongsTo(uri)) {
                        return s;
                    }
                }
            }
            return UNKNOWN;
        }

        private boolean belongsTo(String uri) {
            // Locale.US keeps lowercasing independent of the device locale.
            return uri.toLowerCase(Locale.US).startsWith(uriPrefix);
        }

        /**
         * Appends scheme to incoming path.
         * 
         * @param path URI path
         * @return URI with scheme
         */
        public String wrap(String path) {
            return uriPrefix + path;
        }
    }
}
