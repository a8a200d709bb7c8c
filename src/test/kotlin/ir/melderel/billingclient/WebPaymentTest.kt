/*
 * Runs the web payment flow end to end against a TestServer. It covers init failures and
 * concurrent inits, SKU listing and its errors, a purchase returned from the browser and its
 * consumption, and then dismissal, an invoice failure and a payment URL failure. The callbacks
 * append to one events list, which each step clears and then checks.
 */
package ir.melderel.billingclient

import com.google.gson.Gson
import com.google.gson.JsonObject
import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.network.models.HttpException
import ir.melderel.billingclient.network.models.InvalidJsonResponseException
import ir.melderel.billingclient.report.ReportManager
import ir.melderel.billingclient.report.service.CONFIG_URL_PROPERTY
import ir.melderel.billingclient.utils.IdManager
import ir.melderel.billingclient.web.MelderelWebPayment
import ir.melderel.billingclient.web.activities.CustomTabLauncherActivity
import ir.melderel.billingclient.web.helpers.IntentHelper
import ir.melderel.billingclient.web.models.PurchaseData
import ir.melderel.billingclient.web.service.INIT_URL_PROPERTY
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * MelderelWebPayment keeps its state for the whole sandbox, so the jobs run in order in one test.
 */
@RunWith(RobolectricTestRunner::class)
class WebPaymentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pkg = app.packageName
    private val server = TestServer()
    /**
     * A thread-safe list, because callbacks append from OkHttp threads while the test thread
     * reads.
     */
    private val events = CopyOnWriteArrayList<Any>()

    @Test
    fun webPaymentJobs() {
        // Before init has succeeded, the synchronous call throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { MelderelWebPayment.getSkusSync(pkg, listOf("coins")) }
        System.setProperty(INIT_URL_PROPERTY, server.url("/init"))
        System.setProperty(CONFIG_URL_PROPERTY, server.url("/config"))
        // Reports everything from DEBUG up, so the failed init below sends exactly one report.
        server.answer(
            "/config",
            """{"reportEnabled":true,"reportUrl":"${server.url("/report")}","reportSampleRate":100,"reportLogLevel":"DEBUG","includeStackTrace":false}""",
        )
        ReportManager.init(app, "ir.example.market")
        awaitIdle()
        // The steps run in this order because each needs what the previous one leaves behind: the
        // baseUrl from init, and the purchase saved on the browser's return for consume.
        init()
        skus()
        purchaseAndConsume()
        dismissalAndFailures()
    }

    private fun init() {
        // The 200 ms header delay keeps the first request in flight while the second init starts.
        server.answer("/init", "", 500, delayMs = 200)
        // Both inits get the 500 error, yet single() below finds only one report, because the two
        // concurrent inits shared one failed request.
        repeat(2) { MelderelWebPayment.init(app, 7, onFailure = { events += it }) }
        awaitIdle()
        assertEquals(listOf(500, 500), events.map { (it as ErrorDto).httpStatusCode })
        val report = server.reports().single()
        assertEquals(IdManager.getInstallId(), report.getHeader("X-INSTALL-ID"))
        val body = Gson().fromJson(report.body.readUtf8(), JsonObject::class.java)
        // errorCode is sent as a number; asString reads it back as "500".
        assertEquals(
            listOf("WEB", "CONNECT", "500", "Web SDK init failed: HTTP 500: Server Error"),
            listOf("scenario", "method", "errorCode", "message").map { body[it].asString },
        )

        events.clear()
        server.answer("/init", """{"baseUrl":"${server.url("/web")}"}""", delayMs = 200)
        // With no browser installed yet, both concurrent inits succeed with false.
        repeat(2) { MelderelWebPayment.init(app, 7, onSuccess = { events += it }) }
        awaitIdle()
        installBrowser()
        // After the browser is installed, init answers true. The count below stays at 2, so this
        // third call sends no new request: five init calls in all, two /init requests.
        MelderelWebPayment.init(app, 7, onSuccess = { events += it })
        assertEquals(listOf(false, false, true), events)
        assertEquals(2, server.requests.count { it.path == "/init" })
    }

    private fun skus() {
        server.answer("/web/skus", """{"skus":[{"id":"coins","type":"inapp","title":"Coins","price":"1"}]}""")
        // The baseUrl is server /web, so this request goes to /web/skus.
        assertEquals("Coins", MelderelWebPayment.getSkusSync(pkg, listOf("coins")).skus.single().title)
        server.answer("/web/skus", "down", 503)
        // A 503 reaches the caller as HttpException with that status.
        val error = assertThrows(HttpException::class.java) { MelderelWebPayment.getSkusSync(pkg, listOf("coins")) }
        assertEquals(503, error.error.httpStatusCode)
        server.answer("/web/skus", "not json")
        // A 200 whose body is not JSON becomes InvalidJsonResponseException.
        assertThrows(InvalidJsonResponseException::class.java) { MelderelWebPayment.getSkusSync(pkg, listOf("coins")) }
    }

    private fun purchaseAndConsume() {
        events.clear()
        server.answer("/web/payment-url", """{"url":"https://pay.example/p1"}""")
        // The invoice is a JSON string nested inside the JSON response, so Gson escapes it in the
        // answer below.
        val invoice = """{"packageName":"$pkg","skuId":"coins","purchaseToken":"tok","developerPayload":"dp"}"""
        server.answer("/web/invoice", Gson().toJson(mapOf("invoice" to invoice, "signature" to "sig")))
        val controller = pay()
        // The launcher activity's own started intent is the Custom Tab.
        val tab = shadowOf(controller.get()).nextStartedActivity
        assertEquals("https://pay.example/p1", tab.dataString)
        // The session extra is what marks the VIEW intent as a Custom Tab request.
        assertTrue(tab.extras!!.containsKey("android.support.customtabs.extra.SESSION"))
        // The return carries paymentId p1, sessionId s1 and skuId coins, which fetches the invoice
        // and then saves the purchase.
        returnFromBrowser(controller)
        assertEquals("loading", events[0])
        val purchase = events[1] as PurchaseData
        // The purchase fields come from the invoice JSON, and the signature from the invoice
        // response attached afterwards.
        assertEquals(listOf("coins", "tok", "sig"), listOf(purchase.skuId, purchase.purchaseToken, purchase.invoiceResponse!!.signature))
        assertEquals(2, events.size)
        // After a successful purchase, the activity under the tab has been told to finish.
        assertTrue(controller.get().isFinishing)

        // Consuming a SKU other than the saved one throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { MelderelWebPayment.consumeSync(pkg, "tok", "gems") }
        server.answer("/web/consume", """{"skuId":"coins","consumed":true}""")
        assertTrue(MelderelWebPayment.consumeSync(pkg, "tok", "coins").consumed)
        val consume = server.requests.last()
        // The session id from the callback is sent as the consume request's session header.
        assertEquals("s1", consume.getHeader("X-SDK-SESSION-ID"))
        // The saved paymentId goes in the consume body.
        assertTrue(consume.body.readUtf8().contains("\"paymentId\":\"p1\""))
    }

    private fun dismissalAndFailures() {
        events.clear()
        // Pausing and resuming with no callback intent acts as a closed tab, so only the dismissal
        // arrives.
        pay().pause().resume()
        assertEquals(listOf("dismissed"), events)

        events.clear()
        server.answer("/web/invoice", "", 402)
        // A 402 on the invoice after the return gives loading and then the error, with no
        // purchase.
        returnFromBrowser(pay())
        assertEquals(listOf("loading", 402), events.map { if (it is ErrorDto) it.httpStatusCode else it })

        events.clear()
        server.answer("/web/payment-url", "", 500)
        startWebPayment()
        // When the payment URL fails, the error is the only event: no loading and no purchase.
        assertEquals(500, (events.single() as ErrorDto).httpStatusCode)
    }

    private fun startWebPayment() {
        MelderelWebPayment.startWebPayment(
            pkg, "coins", "dp",
            onPurchaseFinished = { events += it },
            onPurchaseLoading = { events += "loading" },
            onPurchaseError = { events += it },
            onPaymentDismissed = { events += "dismissed" },
        )
        // Waits for the payment URL call and its callback, so the launcher activity has been
        // started when the call returns.
        awaitIdle()
    }

    /**
     * Needs the payment URL call to succeed, since launchStartedActivity asserts that the launcher
     * activity was started.
     */
    private fun pay() = startWebPayment().let { launchStartedActivity() }

    /**
     * Puts the query before the "#" that begins the intent URI's extras, so the returned data URI
     * carries paymentId p1, sessionId s1 and skuId coins.
     */
    private fun returnFromBrowser(controller: ActivityController<CustomTabLauncherActivity>) =
        returnFromBrowser(controller, IntentHelper.callbackIntentUri(pkg).replace("#", "?paymentId=p1&sessionId=s1&skuId=coins#"))
}
