/*
 * Implements Services on JsonHttpService. initSdk goes to a fixed address that a system property
 * can override, and every other call appends its own path to the given baseUrl. The payment URL
 * and invoice requests run asynchronously through callbacks; consume and SKU listing block the
 * calling thread and throw on failure. Bodies are string maps that Gson encodes as JSON objects.
 */
package ir.melderel.billingclient.web.service

import ir.melderel.billingclient.network.JsonHttpService
import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.web.models.ConsumeResponse
import ir.melderel.billingclient.web.models.GetSkusResponse
import ir.melderel.billingclient.web.models.InitSdkResponse
import ir.melderel.billingclient.web.models.InvoiceResponse
import ir.melderel.billingclient.web.models.PaymentUrlResponse

/**
 * The setting that holds the web payment server's init address.
 */
internal const val INIT_URL_PROPERTY = "melderel.web.initUrl"
/**
 * Used when INIT_URL_PROPERTY is unset. The property is read on each initSdk call, so a value set
 * later still takes effect.
 */
private const val DEFAULT_INIT_URL = "https://pay.melderel.ir/sdk/init"

internal class OkHttpServices(
    packageName: String,
    versionCode: String,
    sdkVersion: String,
) : JsonHttpService(packageName, versionCode, sdkVersion), Services {

    /**
     * Neither a session id nor a body is sent, so this is a GET with the install-id header.
     */
    override fun initSdk(installId: String, onSuccess: (InitSdkResponse) -> Unit, onError: (ErrorDto) -> Unit) =
        call(System.getProperty(INIT_URL_PROPERTY, DEFAULT_INIT_URL), installId)
            .enqueue(InitSdkResponse::class.java, onSuccess, onError)

    /**
     * A null developerPayload is left out of the JSON body, because Gson drops null map values by
     * default.
     */
    override fun getPaymentUrl(
        baseUrl: String,
        installId: String,
        sessionId: String,
        intentUrl: String,
        packageName: String,
        skuId: String,
        developerPayload: String?,
        onSuccess: (PaymentUrlResponse) -> Unit,
        onError: (ErrorDto) -> Unit,
    ) = call(
        "$baseUrl/payment-url",
        installId,
        sessionId,
        mapOf("intentUrl" to intentUrl, "packageName" to packageName, "skuId" to skuId, "developerPayload" to developerPayload),
    ).enqueue(PaymentUrlResponse::class.java, onSuccess, onError)

    /**
     * Exchanges the paymentId that the browser returned for the invoice and its signature.
     */
    override fun getInvoice(
        baseUrl: String,
        installId: String,
        sessionId: String,
        paymentId: String,
        onSuccess: (InvoiceResponse) -> Unit,
        onError: (ErrorDto) -> Unit,
    ) = call("$baseUrl/invoice", installId, sessionId, mapOf("paymentId" to paymentId))
        .enqueue(InvoiceResponse::class.java, onSuccess, onError)

    /**
     * Blocks until the server answers, so it cannot run on Android's main thread. HttpException,
     * InvalidJsonResponseException or the IOException reach the caller.
     */
    override fun consumeSync(
        baseUrl: String,
        installId: String,
        sessionId: String,
        paymentId: String,
        packageName: String,
        subscriberId: String,
        skuId: String,
    ): ConsumeResponse = call(
        "$baseUrl/consume",
        installId,
        sessionId,
        mapOf("paymentId" to paymentId, "packageName" to packageName, "subscriberId" to subscriberId, "skuId" to skuId),
    ).read(ConsumeResponse::class.java)

    /**
     * No session id is sent. A null allSkus is left out of the body, and the call blocks just as
     * consumeSync does.
     */
    override fun getSkusSync(
        baseUrl: String,
        installId: String,
        packageName: String,
        skus: List<String>,
        type: String,
        allSkus: Boolean?,
    ): GetSkusResponse = call(
        "$baseUrl/skus",
        installId,
        body = mapOf("packageName" to packageName, "skus" to skus, "type" to type, "allSkus" to allSkus),
    ).read(GetSkusResponse::class.java)
}
