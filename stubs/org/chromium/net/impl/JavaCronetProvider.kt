/*
 * Stand-in for a Cronet provider, on the test class path only: the served Cronet providers need an
 * Android device or Google Play services, so this one does the HTTP work on the JVM through
 * java.net.HttpURLConnection. CronetEngine.Builder finds it by this class name, with no
 * registration. Only what media3's CronetDataSource calls works; the rest throws.
 */
package org.chromium.net.impl

import android.content.Context
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.AbstractMap.SimpleImmutableEntry
import java.util.Date
import java.util.TreeMap
import java.util.concurrent.Executor
import org.chromium.net.BidirectionalStream
import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.CronetProvider
import org.chromium.net.ExperimentalCronetEngine
import org.chromium.net.ExperimentalUrlRequest
import org.chromium.net.ICronetEngineBuilder
import org.chromium.net.UploadDataProvider
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

class JavaCronetProvider(context: Context) : CronetProvider(context) {
    override fun createBuilder() = CronetEngine.Builder(EngineBuilder())

    override fun getName() = "HttpURLConnection"

    override fun getVersion() = "113.0.0.0"

    override fun isEnabled() = true

    /** Caching, HTTP/2, QUIC and the other engine options are left to HttpURLConnection. */
    class EngineBuilder : ICronetEngineBuilder() {
        private var userAgent = defaultUserAgent

        override fun addPublicKeyPins(host: String, pins: Set<ByteArray>, subdomains: Boolean, expiry: Date) = this

        override fun addQuicHint(host: String, port: Int, alternatePort: Int) = this

        override fun enableHttp2(value: Boolean) = this

        override fun enableHttpCache(cacheMode: Int, maxSize: Long) = this

        override fun enablePublicKeyPinningBypassForLocalTrustAnchors(value: Boolean) = this

        override fun enableQuic(value: Boolean) = this

        override fun enableSdch(value: Boolean) = this

        override fun setExperimentalOptions(options: String) = this

        override fun setLibraryLoader(loader: CronetEngine.Builder.LibraryLoader) = this

        override fun setStoragePath(path: String) = this

        override fun setUserAgent(userAgent: String) = apply { this.userAgent = userAgent }

        override fun getDefaultUserAgent(): String = System.getProperty("http.agent", "Java")

        override fun build(): ExperimentalCronetEngine = Engine(userAgent)
    }

    class Engine(private val userAgent: String) : ExperimentalCronetEngine() {
        override fun newUrlRequestBuilder(url: String, callback: UrlRequest.Callback, executor: Executor): ExperimentalUrlRequest.Builder =
            RequestBuilder(Request(url, callback, executor)).addHeader("User-Agent", userAgent)

        override fun newBidirectionalStreamBuilder(url: String, callback: BidirectionalStream.Callback, executor: Executor) =
            throw UnsupportedOperationException()

        override fun getVersionString() = "HttpURLConnection/113.0.0.0"

        override fun shutdown() {}

        override fun startNetLogToFile(fileName: String, logAll: Boolean) = throw UnsupportedOperationException()

        override fun stopNetLog() {}

        override fun getGlobalMetricsDeltas() = ByteArray(0)

        /**
         * Throws here, while Cronet's engine returns a java.net.URLConnection for the URL.
         */
        override fun openConnection(url: URL) = throw UnsupportedOperationException()

        /**
         * Throws here, while Cronet's engine returns a URLStreamHandlerFactory.
         */
        override fun createURLStreamHandlerFactory() = throw UnsupportedOperationException()
    }

    class RequestBuilder(private val request: Request) : ExperimentalUrlRequest.Builder() {
        override fun setHttpMethod(method: String) = apply { request.method = method }

        override fun addHeader(name: String, value: String) = apply { request.headers.add(SimpleImmutableEntry(name, value)) }

        override fun disableCache() = this

        override fun setPriority(priority: Int) = this

        /**
         * Cronet sends a body supplied by an UploadDataProvider; this stub throws, so only
         * requests without a body work.
         */
        override fun setUploadDataProvider(provider: UploadDataProvider, executor: Executor) =
            throw UnsupportedOperationException("request bodies")

        override fun allowDirectExecutor() = this

        override fun build(): ExperimentalUrlRequest = request
    }

    /** Connects on start; redirects are followed inside HttpURLConnection. */
    class Request(
        private val url: String,
        private val callback: Callback,
        private val executor: Executor,
    ) : ExperimentalUrlRequest() {
        val headers = mutableListOf<Map.Entry<String, String>>()
        var method = "GET"
        private var connection: HttpURLConnection? = null
        private var body: InputStream? = null
        private var info: Info? = null

        @Volatile private var done = false

        override fun start() =
            executor.execute {
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    this.connection = connection
                    connection.requestMethod = method
                    headers.forEach { connection.addRequestProperty(it.key, it.value) }
                    val code = connection.responseCode
                    val info = Info(connection.url.toString(), code, connection.responseMessage)
                    connection.headerFields.forEach { (name, values) ->
                        if (name != null) values.forEach { info.headers.add(SimpleImmutableEntry(name, it)) }
                    }
                    this.info = info
                    body = if (code >= 400) connection.errorStream else connection.inputStream
                    callback.onResponseStarted(this, info)
                } catch (e: Exception) {
                    fail(e)
                }
            }

        override fun read(buffer: ByteBuffer) =
            executor.execute {
                try {
                    val bytes = ByteArray(buffer.remaining())
                    val count = body?.read(bytes) ?: -1
                    if (count < 0) {
                        done = true
                        connection?.disconnect()
                        callback.onSucceeded(this, info)
                    } else {
                        info!!.receivedBytes += count
                        buffer.put(bytes, 0, count)
                        callback.onReadCompleted(this, info, buffer)
                    }
                } catch (e: Exception) {
                    fail(e)
                }
            }

        override fun cancel() {
            if (done) return
            done = true
            connection?.disconnect()
            executor.execute { callback.onCanceled(this, info) }
        }

        private fun fail(e: Exception) {
            if (done) return
            done = true
            callback.onFailed(this, info, object : CronetException(e.toString(), e) {})
        }

        override fun getStatus(listener: StatusListener) =
            listener.onStatus(if (done) Status.INVALID else if (info == null) Status.CONNECTING else Status.READING_RESPONSE)

        /**
         * Cronet stops at each redirect, calls onRedirectReceived and waits for followRedirect.
         * Here HttpURLConnection follows redirects itself, onRedirectReceived is never called and
         * followRedirect throws.
         */
        override fun followRedirect() = throw UnsupportedOperationException("redirects are followed")

        override fun isDone() = done
    }

    class Info(
        private val url: String,
        private val code: Int,
        private val text: String,
    ) : UrlResponseInfo() {
        val headers = mutableListOf<Map.Entry<String, String>>()
        var receivedBytes = 0L

        /** Keyed without regard to case, as servers spell header names as they like. */
        override fun getAllHeaders() =
            headers.groupByTo(TreeMap(String.CASE_INSENSITIVE_ORDER), { it.key }, { it.value })

        override fun getAllHeadersAsList() = headers

        override fun getUrl() = url

        /**
         * Gives only the final URL, while Cronet lists every URL in the redirect chain.
         */
        override fun getUrlChain() = listOf(url)

        override fun getHttpStatusCode() = code

        override fun getHttpStatusText() = text

        override fun wasCached() = false

        override fun getNegotiatedProtocol() = "http/1.1"

        override fun getProxyServer(): String? = null

        override fun getReceivedByteCount() = receivedBytes
    }
}
