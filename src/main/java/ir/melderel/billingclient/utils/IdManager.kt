package ir.melderel.billingclient.utils

import java.util.UUID

/**
 * No context is handed in, so each id is made once per process and kept in memory.
 */
internal object IdManager {
    private val installId = UUID.randomUUID().toString()
    private val sdkSessionId = UUID.randomUUID().toString()

    fun getInstallId(): String = installId

    fun getSdkSessionId(): String = sdkSessionId
}
