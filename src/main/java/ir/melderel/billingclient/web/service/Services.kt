/*
 * Every method takes the install id. getPaymentUrl, getInvoice and consumeSync take a session id
 * as well, and initSdk alone takes no baseUrl.
 */
package ir.melderel.billingclient.web.service

import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.web.models.ConsumeResponse
import ir.melderel.billingclient.web.models.GetSkusResponse
import ir.melderel.billingclient.web.models.InitSdkResponse
import ir.melderel.billingclient.web.models.InvoiceResponse
import ir.melderel.billingclient.web.models.PaymentUrlResponse

/**
 * The web payment server's calls. The asynchronous ones answer through onSuccess or onError; the
 * synchronous ones return the response and throw on failure.
 */
internal interface Services {
    /**
     * Answers with the baseUrl that the other methods take.
     */
    fun initSdk(installId: String, onSuccess: (InitSdkResponse) -> Unit, onError: (ErrorDto) -> Unit)

    /**
     * The body fields go to the server as given; onSuccess receives the page that the Custom Tab
     * should open.
     */
    fun getPaymentUrl(
        baseUrl: String,
        installId: String,
        sessionId: String,
        intentUrl: String,
        packageName: String,
        skuId: String,
        developerPayload: String?,
        onSuccess: (PaymentUrlResponse) -> Unit,
        onError: (ErrorDto) -> Unit,
    )

    /**
     * Exchanges a paymentId for the invoice JSON and its signature.
     */
    fun getInvoice(
        baseUrl: String,
        installId: String,
        sessionId: String,
        paymentId: String,
        onSuccess: (InvoiceResponse) -> Unit,
        onError: (ErrorDto) -> Unit,
    )

    /**
     * Returns the answer or throws; it never uses callbacks.
     */
    fun consumeSync(
        baseUrl: String,
        installId: String,
        sessionId: String,
        paymentId: String,
        packageName: String,
        subscriberId: String,
        skuId: String,
    ): ConsumeResponse

    /**
     * skus names the items to describe, type filters them, and allSkus may be null.
     */
    fun getSkusSync(
        baseUrl: String,
        installId: String,
        packageName: String,
        skus: List<String>,
        type: String,
        allSkus: Boolean?,
    ): GetSkusResponse
}
