package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

/**
 * Read from the invoice JSON; invoiceResponse is set afterwards and is not part of that JSON.
 */
data class PurchaseData(
    @SerializedName("packageName") val packageName: String,
    @SerializedName("skuId") val skuId: String,
    @SerializedName("purchaseToken") val purchaseToken: String,
    @SerializedName("developerPayload") val developerPayload: String?,
) {
    @Transient
    var invoiceResponse: InvoiceResponse? = null
}
