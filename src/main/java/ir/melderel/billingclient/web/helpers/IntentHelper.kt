package ir.melderel.billingclient.web.helpers

import android.content.Intent
import android.net.Uri
import android.os.Bundle

internal object IntentHelper {
    /** The extra that asks a browser to show the page in a Custom Tab. */
    private const val EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION"

    /** Matches the intent filter of CustomTabLauncherActivity in the manifest. */
    private const val CALLBACK_URI = "melderel://payment-callback"

    fun customTabIntent(url: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .putExtras(Bundle().apply { putBinder(EXTRA_CUSTOM_TABS_SESSION, null) })

    /**
     * An intent: URI limited to packageName, so the browser's return reaches this app's
     * CustomTabLauncherActivity only. The server adds paymentId, sessionId and skuId to its query.
     */
    fun callbackIntentUri(packageName: String): String =
        Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK_URI))
            .setPackage(packageName)
            .toUri(Intent.URI_INTENT_SCHEME)
}
