/*
 * Stand-in for a Cronet provider, on the test class path only: the served Cronet providers need an
 * Android device or Google Play services, so this one does the HTTP work on the JVM through
 * java.net.HttpURLConnection. CronetEngine.Builder finds it by this class name, with no
 * registration. Only what media3's CronetDataSource calls works; the rest throws.
 */
package org.chromium.net.impl;

import android.content.Context;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import org.chromium.net.BidirectionalStream;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.CronetProvider;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.ICronetEngineBuilder;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

public class JavaCronetProvider extends CronetProvider {
    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new CronetEngine.Builder(new EngineBuilder());
    }

    @Override
    public String getName() {
        return "HttpURLConnection";
    }

    @Override
    public String getVersion() {
        return "113.0.0.0";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /** Caching, HTTP/2, QUIC and the other engine options are left to HttpURLConnection. */
    static class EngineBuilder extends ICronetEngineBuilder {
        private String userAgent = System.getProperty("http.agent", "Java");

        @Override public ICronetEngineBuilder addPublicKeyPins(String host, Set<byte[]> pins, boolean subdomains, Date expiry) { return this; }
        @Override public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) { return this; }
        @Override public ICronetEngineBuilder enableHttp2(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) { return this; }
        @Override public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableQuic(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableSdch(boolean value) { return this; }
        @Override public ICronetEngineBuilder setExperimentalOptions(String options) { return this; }
        @Override public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) { return this; }
        @Override public ICronetEngineBuilder setStoragePath(String path) { return this; }

        @Override
        public ICronetEngineBuilder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public String getDefaultUserAgent() {
            return System.getProperty("http.agent", "Java");
        }

        @Override
        public ExperimentalCronetEngine build() {
            return new Engine(userAgent);
        }
    }

    static class Engine extends ExperimentalCronetEngine {
        private final String userAgent;

        Engine(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
            return new RequestBuilder(new Request(url, callback, executor)).addHeader("User-Agent", userAgent);
        }

        @Override public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) { throw new UnsupportedOperationException(); }
        @Override public String getVersionString() { return "HttpURLConnection/113.0.0.0"; }
        @Override public void shutdown() {}
        @Override public void startNetLogToFile(String fileName, boolean logAll) { throw new UnsupportedOperationException(); }
        @Override public void stopNetLog() {}
        @Override public byte[] getGlobalMetricsDeltas() { return new byte[0]; }
        @Override public URLConnection openConnection(URL url) throws IOException { return url.openConnection(); }
        @Override public URLStreamHandlerFactory createURLStreamHandlerFactory() { throw new UnsupportedOperationException(); }
    }

    static class RequestBuilder extends ExperimentalUrlRequest.Builder {
        private final Request request;

        RequestBuilder(Request request) {
            this.request = request;
        }

        @Override
        public ExperimentalUrlRequest.Builder setHttpMethod(String method) {
            request.method = method;
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder addHeader(String name, String value) {
            request.headers.add(new AbstractMap.SimpleImmutableEntry<>(name, value));
            return this;
        }

        @Override public ExperimentalUrlRequest.Builder disableCache() { return this; }
        @Override public ExperimentalUrlRequest.Builder setPriority(int priority) { return this; }
        @Override public ExperimentalUrlRequest.Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) { throw new UnsupportedOperationException("request bodies"); }
        @Override public ExperimentalUrlRequest.Builder allowDirectExecutor() { return this; }
        @Override public ExperimentalUrlRequest build() { return request; }
    }

    /** Connects on start; redirects are followed inside HttpURLConnection. */
    static class Request extends ExperimentalUrlRequest {
        final List<Map.Entry<String, String>> headers = new ArrayList<>();
        String method = "GET";
        private final String url;
        private final Callback callback;
        private final Executor executor;
        private HttpURLConnection connection;
        private InputStream body;
        private Info info;
        private volatile boolean done;

        Request(String url, Callback callback, Executor executor) {
            this.url = url;
            this.callback = callback;
            this.executor = executor;
        }

        @Override
        public void start() {
            executor.execute(() -> {
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    for (Map.Entry<String, String> header : headers) {
                        connection.addRequestProperty(header.getKey(), header.getValue());
                    }
                    int code = connection.getResponseCode();
                    info = new Info(connection.getURL().toString(), code, connection.getResponseMessage());
                    connection.getHeaderFields().forEach((name, values) -> {
                        if (name != null) {
                            values.forEach(value -> info.headers.add(new AbstractMap.SimpleImmutableEntry<>(name, value)));
                        }
                    });
                    body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    callback.onResponseStarted(this, info);
                } catch (Exception e) {
                    fail(e);
                }
            });
        }

        @Override
        public void read(ByteBuffer buffer) {
            executor.execute(() -> {
                try {
                    byte[] bytes = new byte[buffer.remaining()];
                    int count = body == null ? -1 : body.read(bytes);
                    if (count < 0) {
                        done = true;
                        connection.disconnect();
                        callback.onSucceeded(this, info);
                        return;
                    }
                    info.receivedBytes += count;
                    buffer.put(bytes, 0, count);
                    callback.onReadCompleted(this, info, buffer);
                } catch (Exception e) {
                    fail(e);
                }
            });
        }

        @Override
        public void cancel() {
            if (done) {
                return;
            }
            done = true;
            if (connection != null) {
                connection.disconnect();
            }
            executor.execute(() -> callback.onCanceled(this, info));
        }

        private void fail(Exception e) {
            if (done) {
                return;
            }
            done = true;
            callback.onFailed(this, info, new CronetException(e.toString(), e) {});
        }

        @Override
        public void getStatus(StatusListener listener) {
            listener.onStatus(done ? Status.INVALID : info == null ? Status.CONNECTING : Status.READING_RESPONSE);
        }

        @Override public void followRedirect() { throw new UnsupportedOperationException("redirects are followed"); }
        @Override public boolean isDone() { return done; }
    }

    static class Info extends UrlResponseInfo {
        final List<Map.Entry<String, String>> headers = new ArrayList<>();
        long receivedBytes;
        private final String url;
        private final int code;
        private final String text;

        Info(String url, int code, String text) {
            this.url = url;
            this.code = code;
            this.text = text;
        }

        /** Keyed without regard to case, as servers spell header names as they like. */
        @Override
        public Map<String, List<String>> getAllHeaders() {
            Map<String, List<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.forEach(header -> map.computeIfAbsent(header.getKey(), key -> new ArrayList<>()).add(header.getValue()));
            return map;
        }

        @Override public List<Map.Entry<String, String>> getAllHeadersAsList() { return headers; }
        @Override public String getUrl() { return url; }
        @Override public List<String> getUrlChain() { return List.of(url); }
        @Override public int getHttpStatusCode() { return code; }
        @Override public String getHttpStatusText() { return text; }
        @Override public boolean wasCached() { return false; }
        @Override public String getNegotiatedProtocol() { return "http/1.1"; }
        @Override public String getProxyServer() { return null; }
        @Override public long getReceivedByteCount() { return receivedBytes; }
    }
}
