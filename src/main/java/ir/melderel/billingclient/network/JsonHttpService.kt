/*
 * Builds OkHttp calls that carry the app package, app version and SDK version headers, plus
 * optional install and session ids, and sends an optional body as JSON. Subclasses create a Call
 * with call(), then either block on it with read() or hand it to enqueue() with callbacks. Both
 * paths go through parse(), which turns a non-2xx status into HttpException and an unparseable or
 * empty body into InvalidJsonResponseException.
 */
package ir.melderel.billingclient.network

import com.google.gson.Gson
import com.google.gson.JsonParseException
import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.network.models.HttpException
import ir.melderel.billingclient.network.models.InvalidJsonResponseException
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The request path that the web payment and report services share: JSON over the shared client,
 * with the common headers.
 */
internal open class JsonHttpService(
    private val appPackage: String,
    private val appVersion: String,
    private val sdkVersion: String,
) {
    /**
     * One Gson instance both encodes request bodies and decodes responses; Gson is thread-safe, so
     * callbacks on several OkHttp threads can share it.
     */
    private val gson = Gson()

    /** A GET without a body, else a POST of the body as JSON. */
    protected fun call(url: String, installId: String?, sessionId: String? = null, body: Any? = null): Call {
        val builder = Request.Builder()
            .url(url)
            .header(HEADER_APP_PACKAGE, appPackage)
            .header(HEADER_APP_VERSION, appVersion)
            .header(HEADER_SDK_VERSION, sdkVersion)
        // A null id leaves the header out altogether rather than sending an empty value.
        installId?.let { builder.header(HEADER_INSTALL_ID, it) }
        sessionId?.let { builder.header(HEADER_SESSION_ID, it) }
        // Request.Builder defaults to GET, so only a non-null body switches the request to POST.
        body?.let { builder.post(gson.toJson(it).toRequestBody(JSON_MEDIA_TYPE)) }
        // newCall only prepares the request; nothing is sent until read or enqueue runs it.
        return OkHttpClientProvider.get().newCall(builder.build())
    }

    /** Throws HttpException for a non-2xx answer, InvalidJsonResponseException, or the I/O error. */
    protected fun <T> Call.read(type: Class<T>): T = execute().use { it.parse(type) }

    /**
     * The callbacks run on an OkHttp dispatcher thread, not on the caller's thread; onFailure
     * covers transport errors such as a refused connection.
     */
    protected fun <T> Call.enqueue(type: Class<T>, onSuccess: (T) -> Unit, onError: (ErrorDto) -> Unit) =
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onError(errorFromThrowable(e))

            override fun onResponse(call: Call, response: Response) {
                // runCatching guards only the parse; an exception thrown inside onSuccess is not
                // turned into onError.
                runCatching { response.use { it.parse(type) } }.fold(onSuccess) {
                    onError(if (it is HttpException) it.error else errorFromThrowable(it))
                }
            }
        })

    /**
     * The status is checked first so an error body is never decoded as T; use() closes the
     * response either way.
     */
    private fun <T> Response.parse(type: Class<T>): T {
        if (!isSuccessful) throw HttpException(errorFromHttp(this))
        // A missing body becomes "", which Gson decodes to null and so ends in the "Empty
        // response" exception.
        val text = body?.string().orEmpty()
        return try {
            gson.fromJson(text, type)
        } catch (e: JsonParseException) {
            throw InvalidJsonResponseException("Invalid JSON response: ${e.message}", e)
        } ?: throw InvalidJsonResponseException("Empty response")
    }
}
