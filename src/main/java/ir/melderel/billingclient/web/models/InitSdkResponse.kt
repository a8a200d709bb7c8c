/*
 * Init answer; baseUrl is the prefix for the paths of the later calls.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

internal data class InitSdkResponse(
    @SerializedName("baseUrl") val baseUrl: String,
)
