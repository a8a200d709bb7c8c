/*
 * Header-name constants and a JSON media type, parsed once when the file's class loads, for the
 * network requests built in this package.
 */
package ir.melderel.billingclient.network

import okhttp3.MediaType.Companion.toMediaType

internal const val HEADER_APP_PACKAGE = "X-APP-PACKAGE"
internal const val HEADER_SDK_VERSION = "X-SDK-VERSION"
internal const val HEADER_APP_VERSION = "X-APP-VERSION"
internal const val HEADER_SESSION_ID = "X-SDK-SESSION-ID"
internal const val HEADER_INSTALL_ID = "X-INSTALL-ID"

internal val JSON_MEDIA_TYPE = "application/json".toMediaType()
