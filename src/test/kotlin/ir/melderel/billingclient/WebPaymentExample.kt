/*
 * Plays one full flow against stubs on fixed local ports. It runs init, SKU listing, a paid
 * purchase returned from the browser, consumption of the bought SKU and of another SKU, and then a
 * payment whose tab is closed. The results are printed, not asserted.
 */
package ir.melderel.billingclient

import ir.melderel.billingclient.report.ReportManager
import ir.melderel.billingclient.report.service.CONFIG_URL_PROPERTY
import ir.melderel.billingclient.web.MelderelWebPayment
import ir.melderel.billingclient.web.service.INIT_URL_PROPERTY
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The example (see README): plays an app, its user and the device's browser against the stub
 * servers of stubs/server.py, and prints what each call gives back. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class WebPaymentExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val pkg = app.packageName
        // Both services read these properties when they build their calls, so the properties are
        // set before either init.
        System.setProperty(INIT_URL_PROPERTY, "http://127.0.0.1:8099/init")
        System.setProperty(CONFIG_URL_PROPERTY, "http://127.0.0.1:8099/report/config")
        // init reports the client as valid only when a browser can take https links, as
        // WebPaymentTest checks.
        installBrowser()

        ReportManager.init(app, "ir.example.market")
        println("ReportManager.init: report config requested from the stub")
        MelderelWebPayment.init(app, 1, { println("init: isValidClient=$it") }, { println("init failed: $it") })
        // Lets both init calls and their callbacks finish before the blocking SKU request, which
        // needs the baseUrl.
        awaitIdle()
        println("getSkusSync: " + MelderelWebPayment.getSkusSync(pkg, listOf("coins_100", "gems_10")))

        fun startWebPayment(skuId: String) {
            MelderelWebPayment.startWebPayment(
                pkg, skuId, "order-1",
                onPurchaseFinished = { println("onPurchaseFinished: $it") },
                onPurchaseLoading = { println("onPurchaseLoading") },
                onPurchaseError = { println("onPurchaseError: $it") },
                onPaymentDismissed = { println("onPaymentDismissed") },
            )
            // Waits for the payment URL call, so the launcher activity has been started.
            awaitIdle()
        }
        startWebPayment("coins_100")
        val activity = launchStartedActivity()
        // The launcher activity's own started intent is the Custom Tab, whose data is the payment
        // page address.
        val page = shadowOf(activity.get()).nextStartedActivity.dataString!!
        println("Custom Tab opens $page")
        // Fetches the page as the browser would; the stub's page holds the callback link.
        val html = URL(page).readText()
        println("payment page: $html")
        // The first href on the page is followed as the browser's return, which leads to the
        // invoice request and onPurchaseFinished.
        returnFromBrowser(activity, Regex("href=\"([^\"]+)\"").find(html)!!.groupValues[1])

        for (skuId in listOf("coins_100", "gems_10")) {
            // runCatching keeps the loop going when consume throws, for example for a SKU that is
            // not the saved purchase, and the exception is printed instead.
            val consumed = runCatching { MelderelWebPayment.consumeSync(pkg, "token", skuId) }
            println("consumeSync($skuId): " + consumed.fold({ it }, { it }))
        }
        awaitIdle()

        startWebPayment("gems_10")
        // Pausing and resuming without a callback intent plays a closed tab, which ends in
        // onPaymentDismissed.
        launchStartedActivity().pause().resume()
    }
}
