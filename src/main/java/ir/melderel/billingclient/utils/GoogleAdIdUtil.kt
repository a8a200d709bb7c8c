package ir.melderel.billingclient.utils

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlin.concurrent.thread

internal object GoogleAdIdUtil {
    @Volatile
    private var adId: String? = null

    /**
     * AdvertisingIdClient must not be called on the main thread, so the id is fetched on its own.
     */
    fun initAdId(context: Context) {
        val appContext = context.applicationContext
        thread {
            adId = runCatching { AdvertisingIdClient.getAdvertisingIdInfo(appContext).id }
                .onFailure { Logger.e { "Advertising id not available: $it" } }
                .getOrNull()
        }
    }

    /** Null until initAdId has fetched the id, or when it could not. */
    fun getAdId(): String? = adId
}
