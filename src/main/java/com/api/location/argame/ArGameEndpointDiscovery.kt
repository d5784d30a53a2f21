package com.api.location.argame

import android.content.ContentResolver
import android.net.Uri
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class ArGameEndpointDiscovery(
    private val resolver: ContentResolver,
    authority: String
) {
    private val uri = Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(authority)
        .build()

    /**
     * Holds the call in flight. A caller that timed out waits on the same provider call when it
     * retries, instead of starting another one.
     */
    private var pending: Future<Int>? = null

    @Synchronized
    fun getPort(timeoutMilliseconds: Int): Int {
        var future = pending
        // A finished future is dropped, whether it succeeded or failed, so each later call asks
        // the provider again rather than reusing an old port.
        if (future?.isDone == true) future = null
        if (future == null) {
            future = executor.submit(Callable {
                val result = resolver.call(uri, METHOD, null, null)
                    ?: throw IOException("ClarkKent discovery provider returned no endpoint")
                // A missing port key falls back to -1 and fails the 0..65535 check, so it becomes
                // an IOException just like an out-of-range value.
                result.getInt(KEY_PORT, -1).takeIf { it in 0..65535 }
                    ?: throw IOException("ClarkKent discovery provider returned an invalid port")
            })
            pending = future
        }
        return try {
            // On timeout the provider call keeps running and stays in pending for the next caller.
            future.get(timeoutMilliseconds.toLong(), TimeUnit.MILLISECONDS)
        } catch (timeout: TimeoutException) {
            throw SocketTimeoutException("ClarkKent discovery provider did not respond")
        } catch (error: ExecutionException) {
            throw IOException("ClarkKent discovery failed: ${error.cause?.message}", error.cause)
        }
    }

    private companion object {
        private const val METHOD = "getLocationEndpoint"
        private const val KEY_PORT = "ckLocationPort"
        /**
         * Daemon threads, sized to the number of games, so a stuck provider call never keeps the
         * process alive.
         */
        private val executor = Executors.newFixedThreadPool(
            ArGame.entries.size,
            ThreadFactory { runnable ->
                Thread(runnable, "ArGameEndpointDiscovery").apply { isDaemon = true }
            }
        )
    }
}
