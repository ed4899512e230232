/*
 * Opens an input stream for a download URL and pairs it with the response's content length.
 * getStream sends http and https URLs to getStreamFromNetwork. Every other scheme goes to
 * getStreamFromOtherSource, which throws here, so those schemes need a subclass override. The
 * network path builds each HttpURLConnection through createConnection and follows up to five
 * redirects. On a read failure it turns the IOException into a SelfIOException that carries the
 * status code and reason phrase.
 */
package com.nd.smartcan.datatransfer.download;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.nd.android.smartcan.datacollection.e;
import com.nd.smartcan.datatransfer.SelfException.SelfIOException;
import com.nd.smartcan.datatransfer.assist.ContentLengthInputStream;
import com.nd.smartcan.datatransfer.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import lombok.SneakyThrows;

/**
 * 文件下载器基类(除了http和https的其它协议，比如“file://, ”assets://“等，
 * 需要子类型实现，如果是http和https则该类已经实现)
 */
public class BaseFileDownLoader implements IFileDownloader {

    private static final String TAG = "BaseFileDownLoader";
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

    /**
     * Both constructors set the timeouts to the defaults, 5000 ms to connect and 20000 ms per
     * read, and they apply to every connection, redirects included.
     */
    private final int connectTimeout;
    private final int readTimeout;

    // 为了崩溃上报，日志收集所使用
    private Context mContext;

    public BaseFileDownLoader() {
        this.connectTimeout = DEFAULT_HTTP_CONNECT_TIMEOUT;
        this.readTimeout = DEFAULT_HTTP_READ_TIMEOUT;
    }

    public BaseFileDownLoader(Context ctx) {
        this.connectTimeout = DEFAULT_HTTP_CONNECT_TIMEOUT;
        this.readTimeout = DEFAULT_HTTP_READ_TIMEOUT;
        this.mContext = ctx;
    }

    @Override
    public ContentLengthInputStream getStream(String url, Object extra, Map<String, Object> headers) {
        ContentLengthInputStream result = null;
        switch (Scheme.ofUri(url)) {  
            case HTTP:
            case HTTPS:
            	result = getStreamFromNetwork(url, extra, headers);
                break;
            default:
            	result = getStreamFromOtherSource(url, extra);
                break;
        }
        
        return result;
    }
    
    protected ContentLengthInputStream getStreamFromOtherSource(String url, Object extra) {
        throw new UnsupportedOperationException(String.format(ERROR_UNSUPPORTED_SCHEME, url));
    }


    /**
     * SneakyThrows lets checked exceptions thrown here, such as the IOException from
     * getResponseCode, leave without a throws clause.
     */
    @SneakyThrows
    protected ContentLengthInputStream getStreamFromNetwork(String url, Object extra, Map<String, Object> headers) {
        HttpURLConnection conn = createConnection(url, extra, headers);

        int redirectCount = 0;
        // Each 3xx hop closes the old connection and reopens the Location target with the same
        // headers. After five hops the loop stops even if the response is still a redirect, and
        // the stream read below handles that response.
        while (conn.getResponseCode() / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT) {
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            conn = createConnection(location, extra, headers);
            redirectCount++;
        }

        InputStream imageStream;
        try {
            imageStream = conn.getInputStream();
            conn.getResponseCode();
        } catch (IOException ex) {
            Map<String, Object> logMessage = new HashMap<String, Object>();
            Map<String, Object> request = new HashMap<String, Object>();
            request.put("url", url);
            request.put("headers", conn.getHeaderFields());
            logMessage.put("request", request);
            logMessage.put("error", Log.getStackTraceString(ex));
            e.a(mContext, "appfactoryfile", TAG, logMessage);

            IoUtils.readAndCloseStream(conn.getErrorStream());
            SelfIOException iOException = new SelfIOException(ex.getMessage(), ex.getCause());
            // The response code is -1 here when no status was received. The reason phrase carries
            // further server detail.
            int responseCode = -1;
            try {
                responseCode = conn.getResponseCode();
            } catch (IOException ignored) {
            }
            // The extend message is the HTTP reason phrase from the final connection, alongside
            // the status code found above.
            iOException.setResponseCode(responseCode);
            iOException.setExtendMessage(conn != null ? conn.getResponseMessage() : null);
            throw iOException;
        }
			
			// getContentLength gives -1 when the server sends no usable length, and that value is
			// passed through unchanged.
			int contentLength = conn.getContentLength();
			return new ContentLengthInputStream(new BufferedInputStream(imageStream, BUFFER_SIZE), contentLength);
    }

    /**
     * Creates the connection for the url with the given headers and timeouts
     */
    protected HttpURLConnection createConnection(String url, Object extra, Map<String, Object> headers) throws IOException {
        String encodedUrl = Uri.encode(url, ALLOWED_URI_CHARS);
        HttpURLConnection conn = (HttpURLConnection) new URL(encodedUrl).openConnection();
        if (headers != null && headers.size() > 0) {
            Iterator<Entry<String, Object>> keyIt = headers.entrySet().iterator();
            while (keyIt.hasNext()) {
                Entry<String, Object> curEntry = keyIt.next();
                // Each header value is cast to String, so every value in the map must be a String
                // or the cast throws.
                conn.setRequestProperty(curEntry.getKey(), (String) curEntry.getValue());
            }
        }
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        return conn;
    }
    
}
