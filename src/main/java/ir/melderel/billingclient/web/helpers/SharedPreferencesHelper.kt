/*
 * Stores a single purchase as three strings in a private preferences file. Each save overwrites
 * the previous purchase, and remove erases it.
 */
package ir.melderel.billingclient.web.helpers

import android.content.Context

/**
 * Keeps the last purchase that came back from the browser, for consumeSync.
 */
internal class SharedPreferencesHelper(context: Context) {
    /**
     * When nothing is stored, load returns sessionId and paymentId as empty strings.
     */
    data class SavedPurchase(val skuId: String?, val sessionId: String, val paymentId: String)

    private val preferences = context.getSharedPreferences("melderel_web_payment", Context.MODE_PRIVATE)

    fun save(skuId: String, sessionId: String, paymentId: String) {
        /**
         * apply() writes to disk in the background, but the in-memory values change at once, so a
         * load in the same process sees them right away.
         */
        preferences.edit()
            .putString(KEY_SKU_ID, skuId)
            .putString(KEY_SESSION_ID, sessionId)
            .putString(KEY_PAYMENT_ID, paymentId)
            .apply()
    }

    /** skuId is null when nothing is saved. */
    fun load() = SavedPurchase(
        preferences.getString(KEY_SKU_ID, null),
        preferences.getString(KEY_SESSION_ID, null).orEmpty(),
        preferences.getString(KEY_PAYMENT_ID, null).orEmpty(),
    )

    fun remove() {
        // clear() removes every key in this preferences file, not only the three listed below.
        preferences.edit().clear().apply()
    }

    private companion object {
        const val KEY_SKU_ID = "skuId"
        const val KEY_SESSION_ID = "sessionId"
        const val KEY_PAYMENT_ID = "paymentId"
    }
}
