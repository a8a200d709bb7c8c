/*
 * Turns failed HTTP responses and thrown exceptions into error data. errorFromHttp and
 * errorFromThrowable build ErrorDto values, where status code 0 marks a failure that is not HTTP.
 * errorDataFromThrowable instead returns a code and message pair: invalid JSON and unknown
 * exceptions get fixed negative codes, and HttpException keeps its stored status code. Each
 * function prefers a trimmed, non-empty message and falls back to a default text.
 */
package ir.melderel.billingclient.network

import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.network.models.HttpException
import ir.melderel.billingclient.network.models.InvalidJsonResponseException
import okhttp3.Response

/**
 * Example: code 404 with message " Not Found " gives "HTTP 404: Not Found", and a blank message
 * gives just "HTTP 404".
 */
internal fun errorFromHttp(response: Response): ErrorDto {
    val message = response.message.trim()
    return ErrorDto(
        httpStatusCode = response.code,
        message = if (message.isNotEmpty()) "HTTP ${response.code}: $message" else "HTTP ${response.code}",
    )
}

internal fun errorFromThrowable(throwable: Throwable): ErrorDto {
    val defaultMessage =
        if (throwable is InvalidJsonResponseException) {
            "Invalid JSON response"
        } else {
            // Throwable.toString starts with the class name, so this fallback still names the
            // exception type.
            throwable.toString()
        }
    val detailMessage = throwable.message?.trim()
    return ErrorDto(
        httpStatusCode = 0,
        message = if (!detailMessage.isNullOrEmpty()) detailMessage else defaultMessage,
    )
}

/**
 * Negative values keep these local codes apart from real HTTP status codes.
 */
private const val INVALID_JSON_RESPONSE_CODE = -1300
private const val UNKNOWN_EXCEPTION_CODE = -1301

internal fun errorDataFromThrowable(throwable: Throwable): Pair<Int, String> {
    if (throwable is InvalidJsonResponseException) {
        val detailMessage = throwable.message?.trim()
        return INVALID_JSON_RESPONSE_CODE to
            if (detailMessage.isNullOrEmpty()) "Invalid JSON response" else detailMessage
    }
    if (throwable is HttpException) {
        val message = throwable.error.message.trim().takeIf { it.isNotEmpty() }
        // An HttpException already carries the server's status code, so that code is passed
        // through.
        return throwable.error.httpStatusCode to (message ?: throwable.toString())
    }
    val detailMessage = throwable.message?.trim()
    return UNKNOWN_EXCEPTION_CODE to (detailMessage?.takeIf { it.isNotEmpty() } ?: throwable.toString())
}
