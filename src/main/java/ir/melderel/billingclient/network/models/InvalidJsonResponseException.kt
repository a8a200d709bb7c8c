/*
 * Exception type that the error helpers map to the invalid-JSON code and message.
 */
package ir.melderel.billingclient.network.models

internal class InvalidJsonResponseException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
