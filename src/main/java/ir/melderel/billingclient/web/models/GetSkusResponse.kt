/*
 * The SKU details that the server returns for a getSkusSync request.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

data class GetSkusResponse(
    @SerializedName("skus") val skus: List<SkuDetails>,
)
