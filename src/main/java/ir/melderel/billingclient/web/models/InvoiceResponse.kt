package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

/**
 * invoice is the purchase as a JSON text, which signature signs.
 */
data class InvoiceResponse(
    @SerializedName("invoice") val invoice: String,
    @SerializedName("signature") val signature: String,
)
