package ir.melderel.billingclient.web.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import ir.melderel.billingclient.web.MelderelWebPayment
import ir.melderel.billingclient.web.helpers.IntentHelper

/**
 * Sits under the Custom Tab that shows the payment page. Its launch mode (singleTask) brings it
 * back to the front, above the closed tab, both when the browser returns through the callback URI
 * and when the user closes the tab.
 */
class CustomTabLauncherActivity : Activity() {
    private var tabOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MelderelWebPayment.registerCloseCustomTabCallback { finish() }
        startActivity(IntentHelper.customTabIntent(intent.getStringExtra(EXTRA_URL)!!))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = intent.data ?: return
        MelderelWebPayment.paymentCallback(
            paymentId = uri.getQueryParameter("paymentId").orEmpty(),
            sessionId = uri.getQueryParameter("sessionId").orEmpty(),
            skuId = uri.getQueryParameter("skuId").orEmpty(),
        )
    }

    /** Back in front after the tab opened: paymentDismissCallback ignores it after a return. */
    override fun onResume() {
        super.onResume()
        if (tabOpened) {
            MelderelWebPayment.paymentDismissCallback()
            finish()
        }
        tabOpened = true
    }

    override fun onDestroy() {
        MelderelWebPayment.unregisterCloseCustomTabCallback()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URL = "url"

        /** Called with the application context, so the activity starts in a new task. */
        fun createIntent(context: Context, url: String): Intent =
            Intent(context, CustomTabLauncherActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
