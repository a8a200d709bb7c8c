/*
 * Consume answer: the SKU, and whether the server consumed it.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

data class ConsumeResponse(
    @SerializedName("skuId") val skuId: String,
    @SerializedName("consumed") val consumed: Boolean,
)
