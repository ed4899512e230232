/*
 * Sends a NetworkRequest through one static pooled httpclient shared by all instances.
 * performRequest calls execute in a loop: execute builds the httpclient request from the method
 * code, URL, timeouts, headers and body, runs it, buffers the body and turns a status of 400 or
 * above into PerformException. Each IOException uses up one try of the request's RetryPolicy and,
 * once none are left, becomes TimeoutException or NoConnectionException. https sockets come from
 * TlsSocketFactory.
 */
package com.nd.android.smartcan.network;

import com.nd.android.smartcan.network.exception.NoConnectionException;
import com.nd.android.smartcan.network.exception.PerformException;
import com.nd.android.smartcan.network.exception.TimeoutException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;

/**
 * {@link NetworkClient} on Apache httpclient. The response body is read into memory before the
 * connection is released; a status of 400 or above throws {@link PerformException} with the
 * response. A request that cannot connect or times out is sent again as its retry policy allows.
 */
public class NetworkClientOkImpl implements NetworkClient {

    /**
     * The platform's own org.apache.http.conn.ssl classes shadow httpclient's, so its
     * SSLConnectionSocketFactory cannot load; https goes through {@link TlsSocketFactory}.
     * Requests take the device's HTTP proxy setting (http.proxyHost, http.proxyPort).
     */
    private static final CloseableHttpClient CLIENT = HttpClients.custom().disableAutomaticRetries()
            .setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.INSTANCE)
                    .register("https", new TlsSocketFactory()).build()))
            .setRoutePlanner(new SystemDefaultRoutePlanner(null))
            .build();

    /**
     * Tries up to getMaxNumRetries() + 1 times. With 2 retries and a 500 ms wait, attempts 0 and 1
     * fail and sleep 500 ms each, and a failure at attempt 2 throws. PerformException is
     * unchecked, not an IOException, so an error status is never retried.
     */
    @Override
    public HttpResponse performRequest(NetworkRequest request) throws PerformException {
        NetworkRequest.RetryPolicy policy = request.getRetryPolicy();
        for (int attempt = 0; ; attempt++) {
            try {
                return execute(request);
            } catch (IOException e) {
                if (attempt >= policy.getMaxNumRetries()) {
                    // Read and connect timeouts become TimeoutException. Any other IOException,
                    // such as a refused connection or a failed TLS handshake, becomes
                    // NoConnectionException.
                    throw e instanceof InterruptedIOException || e instanceof ConnectTimeoutException
                            ? new TimeoutException(e) : new NoConnectionException(e);
                }
                try {
                    Thread.sleep(policy.getRetryWaitTime());
                } catch (InterruptedException ie) {
                    // An interrupt during the wait ends the loop as a timeout.
                    throw new TimeoutException(ie);
                }
            }
        }
    }

    private HttpResponse execute(NetworkRequest request) throws IOException {
        NetworkOptions.UrlConverter converter = NetworkOptions.getUrlConverter();
        String url = converter == null ? request.getUrl() : converter.convert(request.getUrl());
        HttpRequestBase http = newRequest(request.getMethod(), url);
        if (!url.equals(request.getUrl())) {
            http.setHeader("Host", URI.create(request.getUrl()).getRawAuthority());
        }
        // A value of 0, the NetworkRequest default, means no timeout in httpclient.
        http.setConfig(RequestConfig.custom().setConnectTimeout(request.getTimeoutMs())
                .setSocketTimeout(request.getReadTimeoutMs()).build());
        for (Header header : request.getHeaders()) {
            http.addHeader(header);
        }
        // Only POST, PUT and PATCH carry a body; an output set on another method is not sent.
        if (request.getOutput() != null && http instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) http).setEntity(request.getOutput().entity());
        }
        CloseableHttpResponse response = CLIENT.execute(http);
        // Reads the whole body into memory before close() ends the response, so the caller can
        // still read it afterwards.
        try {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                response.setEntity(new BufferedHttpEntity(entity));
            }
        } finally {
            response.close();
        }
        // The status is checked after close, so the PerformException's response already has its
        // body buffered.
        if (response.getStatusLine().getStatusCode() >= 400) {
            throw new PerformException(response);
        }
        return response;
    }

    /**
     * TLS over the JDK's default SSLSocketFactory, with the host name checked by the handshake.
     */
    private static final class TlsSocketFactory extends PlainConnectionSocketFactory implements LayeredConnectionSocketFactory {
        /**
         * Opens TCP with the plain factory's timeout handling, then adds TLS using the host name
         * rather than the resolved address, so the certificate is checked against the name.
         */
        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket plain = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            // Handshakes now, so a certificate or protocol failure is an IOException while
            // connecting, which performRequest counts as a failed try.
            ssl.startHandshake();
            return ssl;
        }
    }

    /**
     * Maps the method code to an httpclient request; 0 and any unknown code give GET.
     */
    private static HttpRequestBase newRequest(int method, String url) {
        switch (method) {
            case 1:
                return new HttpPost(url);
            case 2:
                return new HttpPut(url);
            case 3:
                return new HttpDelete(url);
            case 4:
                return new HttpHead(url);
            case 5:
                return new HttpOptions(url);
            case 6:
                return new HttpTrace(url);
            case 7:
                return new HttpPatch(url);
            default:
                return new HttpGet(url);
        }
    }
}
