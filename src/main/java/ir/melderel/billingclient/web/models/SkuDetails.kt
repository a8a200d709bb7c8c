/*
 * One purchasable item as the server describes it; the price is kept as text, not as a number.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

data class SkuDetails(
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: String,
    @SerializedName("title") val title: String,
    @SerializedName("price") val price: String,
)
