/*
 * Fetches a download through DownUpClientResource and an Apache HttpResponse instead of
 * HttpURLConnection. getStream sends every url to the network path whatever its scheme, so
 * getStream never reaches getStreamFromOtherSource. createConnection copies headers and the fixed
 * timeouts onto a new resource, and getStreamFromNetwork sends the request. The entity's content
 * comes back in a 32 KB buffered stream together with the entity's length. A ResourceException
 * from the request is rethrown as is, and an IOException while opening the entity becomes a
 * SelfIOException.
 */
package com.nd.smartcan.datatransfer.download;

import android.content.Context;

import com.nd.android.smartcan.datacollection.e;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.datatransfer.SelfException.SelfIOException;
import com.nd.smartcan.datatransfer.assist.ContentLengthInputStream;
import com.nd.smartcan.datatransfer.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;

import lombok.SneakyThrows;

/**
 * 文件下载器基类
 */
public class BaseFileDownLoaderByMaf implements IFileDownloader {

    private static final String TAG = "BaseFileDownLoaderByMaf";
    /** {@value} */
    public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 5 * 1000; // milliseconds
    /** {@value} */
    public static final int DEFAULT_HTTP_READ_TIMEOUT = 20 * 1000; // milliseconds
    /** {@value} */
    protected static final int BUFFER_SIZE = 32 * 1024; // 32 Kb
    /** {@value} */
    protected static final int MAX_REDIRECT_COUNT = 5;

    protected static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    private static final String ERROR_UNSUPPORTED_SCHEME = "UIL doesn't support scheme(protocol) by default [%s]. You should implement this support yourself (BaseFileDownLoader.getStreamFromOtherSource(...))";

    private final int connectTimeout;
    private final int readTimeout;

    // 为了崩溃上报，日志收集所使用
    private Context mContext;

    public BaseFileDownLoaderByMaf() {
        this.connectTimeout = DEFAULT_HTTP_CONNECT_TIMEOUT;
        this.readTimeout = DEFAULT_HTTP_READ_TIMEOUT;
    }

    public BaseFileDownLoaderByMaf(Context ctx) {
        this.connectTimeout = DEFAULT_HTTP_CONNECT_TIMEOUT;
        this.readTimeout = DEFAULT_HTTP_READ_TIMEOUT;
        this.mContext = ctx;
    }

    @Override
    public ContentLengthInputStream getStream(String url, Object extra, Map<String, Object> headers) {
        ContentLengthInputStream result = null;
                result = getStreamFromNetwork(url, extra, headers);

        return result;
    }
    
    protected ContentLengthInputStream getStreamFromOtherSource(String url, Object extra) {
        throw new UnsupportedOperationException(String.format(ERROR_UNSUPPORTED_SCHEME, url));
    }

    /**
     * SneakyThrows lets checked exceptions thrown here leave without a throws clause, which
     * getStream's signature also lacks.
     */
    @SneakyThrows
    protected ContentLengthInputStream getStreamFromNetwork(String url, Object extra, Map<String, Object> headers) {
        DownUpClientResource conn = createConnection(url, extra, headers);

        HttpResponse response = null;

        InputStream imageStream = null;

		try {

			// A ResourceException from the request is rethrown unchanged, so callers see it rather
			// than a SelfIOException.
			response = conn.getDownFileHttpResponse();

		} catch (ResourceException ex) {
			e.a(mContext, "appfactoryfile", TAG, headers, ex, conn);
			throw ex;
		}
        try {
            	imageStream = response.getEntity().getContent();
            	response.getStatusLine().getStatusCode();
        } catch (IOException ex) {
            e.a(mContext, "appfactoryfile", TAG, headers, ex, conn);
            IoUtils.closeSilently(imageStream);
            SelfIOException iOException = new SelfIOException(ex.getMessage(), ex.getCause());
            // No status is read on this path, so the response code is always -1. The reason phrase
            // is added only when a response with a status line exists.
            iOException.setResponseCode(-1);
            iOException.setExtendMessage((response != null  && response.getStatusLine() != null) ? response.getStatusLine().getReasonPhrase() : null);
            throw iOException;

        } 
			
			// HttpEntity reports a negative length when it is unknown, and that value is passed on
			// unchanged.
			long contentLength = response.getEntity().getContentLength();
			return new ContentLengthInputStream(new BufferedInputStream(imageStream, BUFFER_SIZE), contentLength);
    }

    /**
     * Creates the resource for the url with the given headers and timeouts
     */
    protected DownUpClientResource createConnection(String url, Object extra, Map<String, Object> headers) {
        DownUpClientResource conn  = new DownUpClientResource(url);
        if (headers != null && headers.size() > 0) {
            Iterator<Entry<String, Object>> keyIt = headers.entrySet().iterator();
            while (keyIt.hasNext()) {
                Entry<String, Object> curEntry = keyIt.next();
                // String.valueOf turns any header value into text, so non-String values are
                // accepted and a null value is sent as "null".
                conn.addHeader(curEntry.getKey(), String.valueOf(curEntry.getValue()));
            }
        }
        // Both timeouts use the defaults, 5000 ms to connect and 20000 ms to read.
        conn.setConnectionTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        return conn;
    }

}
