/*
 * Exception that wraps an ErrorDto and uses the DTO's message.
 */
package ir.melderel.billingclient.network.models

internal class HttpException(
    val error: ErrorDto,
) : Exception(error.message)
