/*
 * Address of the payment page that the Custom Tab opens.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

internal data class PaymentUrlResponse(
    @SerializedName("url") val url: String,
)
