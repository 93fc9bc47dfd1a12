/*
 * Replacement for the Fetch2 download library (not served here), with the
 * members KtHelper calls: queued requests download over HttpURLConnection into their files, as
 * many at once as the concurrent limit, and the listeners hear progress, completion and errors on
 * the main thread. It shows no notifications and does not wait for a network to retry.
 */
package com.tonyodev.fetch2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class Request(val url: String, val file: String) {
    var identifier: Long = 0
    var tag: String? = null
}

class Download(request: Request) {
    val url = request.url
    val file = request.file
    val identifier = request.identifier
    val tag = request.tag
}

interface FetchListener {
    /**
     * Gets bytes done and the total length, where Fetch2's onProgress gets an ETA in milliseconds
     * and a speed in bytes per second.
     */
    fun onProgress(download: Download, downloadedBytes: Long, totalBytes: Long) {}

    fun onCompleted(download: Download)

    fun onError(download: Download, throwable: Throwable) {}
}

abstract class DefaultFetchNotificationManager(val context: Context) {
    abstract fun getFetchInstanceForNamespace(namespace: String): Fetch
}

class FetchConfiguration(val concurrentLimit: Int, val logging: Boolean, val progressInterval: Long) {
    class Builder(context: Context) {
        private var concurrentLimit = 1
        private var logging = false
        private var progressInterval = 2000L

        fun setDownloadConcurrentLimit(limit: Int) = apply { concurrentLimit = limit }

        fun enableRetryOnNetworkGain(enabled: Boolean) = this

        fun enableLogging(enabled: Boolean) = apply { logging = enabled }

        fun setProgressReportingInterval(millis: Long) = apply { progressInterval = millis }

        fun setNotificationManager(manager: DefaultFetchNotificationManager) = this

        fun build() = FetchConfiguration(concurrentLimit, logging, progressInterval)
    }
}

class Fetch private constructor(private val configuration: FetchConfiguration) {
    private val executor = Executors.newFixedThreadPool(configuration.concurrentLimit)
    private val listeners = CopyOnWriteArrayList<FetchListener>()
    private val main = Handler(Looper.getMainLooper())

    fun addListener(listener: FetchListener) = apply { listeners.add(listener) }

    fun enqueue(requests: List<Request>) = apply {
        // Nothing is persisted or resumed: each run starts at byte 0 and a failure deletes the
        // file, whereas Fetch2 keeps downloads in its database and can resume them.
        for (request in requests) executor.execute { download(Download(request)) }
    }

    private fun download(download: Download) {
        try {
            val connection = URL(download.url).openConnection() as HttpURLConnection
            if (connection.responseCode !in 200..299) throw java.io.IOException("HTTP " + connection.responseCode)
            val total = connection.contentLengthLong
            var done = 0L
            var reported = 0L
            File(download.file).parentFile?.mkdirs()
            connection.inputStream.use { input ->
                File(download.file).outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        val now = System.currentTimeMillis()
                        if (now - reported >= configuration.progressInterval) {
                            reported = now
                            val bytes = done
                            main.post { listeners.forEach { it.onProgress(download, bytes, total) } }
                        }
                    }
                }
            }
            main.post { listeners.forEach { it.onCompleted(download) } }
        } catch (e: Exception) {
            if (configuration.logging) Log.e("Fetch", "Download failed: " + download.url, e)
            File(download.file).delete()
            main.post { listeners.forEach { it.onError(download, e) } }
        }
    }

    companion object Impl {
        private var defaultConfiguration: FetchConfiguration? = null
        private var defaultInstance: Fetch? = null

        fun setDefaultInstanceConfiguration(configuration: FetchConfiguration) {
            defaultConfiguration = configuration
        }

        /**
         * With no configuration set, this throws NullPointerException; Fetch2 throws its
         * FetchException.
         */
        @Synchronized
        fun getDefaultInstance(): Fetch = defaultInstance ?: Fetch(defaultConfiguration!!).also { defaultInstance = it }

        fun getInstance(configuration: FetchConfiguration) = Fetch(configuration)
    }
}
