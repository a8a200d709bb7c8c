/*
 * Holds one process-wide OkHttpClient with default settings, created lazily on the first get().
 * The synchronized lazy makes concurrent first calls share one client.
 */
package ir.melderel.billingclient.network

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

internal object OkHttpClientProvider {
    private val okHttpClient by lazy {
        OkHttpClient()
    }

    fun get(): OkHttpClient = okHttpClient

    @Suppress("unused")
    private fun provideHttpLoggingInterceptor(): HttpLoggingInterceptor {
        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BODY)
        return logging
    }
}
