// Stand-in for the RxHttp library (rxhttp.wrapper.param.RxHttp / BaseRxHttp), written for this
// project: RxHttp is not served by any registry. Builds real OkHttp requests with only the members
// the app calls.
package rxhttp.wrapper.param

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.pelleria.assess.network.ResponseParser
import java.io.File
import java.io.FileNotFoundException
import java.lang.reflect.Type
import java.net.URLConnection
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source
import rxhttp.RxHttpPlugins
import rxhttp.wrapper.CallFactory
import rxhttp.wrapper.parse.Parser
import rxhttp.wrapper.utils.RxGson

abstract class BaseRxHttp : CallFactory {
    companion object {
        /** Unwraps the server's {code,msg,data} into data (see network.ResponseParser). */
        @JvmStatic
        fun <T> wrapResponseParser(type: Type): Parser<T> = ResponseParser(type)
    }
}

/**
 * One request. `get` sends add()ed params as query params; `postJson` sends them as a JSON object;
 * `postForm` as a form (multipart when a part is added); `postBody` sends setBody() as JSON.
 * Relative URLs get [RxHttpPlugins.domain] in front; absolute ones are used as they are.
 */
class RxHttp private constructor(
    private val method: String,
    private val kind: Kind,
    private val url: String,
) : BaseRxHttp() {

    private enum class Kind { QUERY, JSON, FORM, BODY }

    private val headers = LinkedHashMap<String, String>()
    private val params = LinkedHashMap<String, Any?>()
    private val queries = ArrayList<Pair<String, Any?>>()
    private val parts = ArrayList<MultipartBody.Part>()
    private var body: Any? = null
    private var assemblyEnabled = true
    private var connectTimeout = 0L
    private var readTimeout = 0L
    private var writeTimeout = 0L

    fun addHeader(key: String, value: String) = apply { headers[key] = value }

    fun add(key: String, value: Any?) = apply { params[key] = value }

    fun addAll(map: Map<String, Any?>) = apply { params.putAll(map) }

    fun addQuery(key: String, value: Any?) = apply { queries += key to value }

    fun addPart(part: MultipartBody.Part) = apply { parts += part }

    /** Adds the content behind [uri] (file:// or content://) as a file part named [key]. */
    fun addPart(context: Context, key: String, uri: Uri) =
        apply { parts += MultipartBody.Part.createFormData(key, uri.displayName(context), uri.asRequestBody(context)) }

    fun setBody(body: Any) = apply { this.body = body }

    /** false: the global assembly (the Authorization header of util.addHeader) is not applied. */
    fun setAssemblyEnabled(enabled: Boolean) = apply { assemblyEnabled = enabled }

    fun connectTimeout(millis: Long) = apply { connectTimeout = millis }

    fun readTimeout(millis: Long) = apply { readTimeout = millis }

    fun writeTimeout(millis: Long) = apply { writeTimeout = millis }

    override fun newCall(): Call {
        if (assemblyEnabled) RxHttpPlugins.onParamAssembly?.invoke(this)
        var client = RxHttpPlugins.okHttpClient
        if (connectTimeout > 0 || readTimeout > 0 || writeTimeout > 0) {
            client = client.newBuilder().apply {
                if (connectTimeout > 0) connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                if (readTimeout > 0) readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                if (writeTimeout > 0) writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
            }.build()
        }
        return client.newCall(buildRequest())
    }

    private fun buildRequest(): Request {
        val httpUrl = absoluteUrl().toHttpUrl().newBuilder().apply {
            if (kind == Kind.QUERY || kind == Kind.BODY) params.forEach { (k, v) -> addQueryParameter(k, v?.toString()) }
            queries.forEach { (k, v) -> addQueryParameter(k, v?.toString()) }
        }.build()
        val requestBody: RequestBody? = when (kind) {
            Kind.QUERY -> null
            Kind.JSON -> RxGson.gson.toJson(params).toRequestBody(JSON)
            Kind.BODY -> RxGson.gson.toJson(body).toRequestBody(JSON)
            Kind.FORM -> if (parts.isEmpty()) {
                FormBody.Builder().apply { params.forEach { (k, v) -> if (v != null) add(k, v.toString()) } }.build()
            } else {
                MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    params.forEach { (k, v) -> if (v != null) addFormDataPart(k, v.toString()) }
                    parts.forEach { addPart(it) }
                }.build()
            }
        }
        return Request.Builder().url(httpUrl).method(method, requestBody)
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .build()
    }

    private fun absoluteUrl(): String =
        if (url.startsWith("http://", true) || url.startsWith("https://", true)) url
        else RxHttpPlugins.domain.trimEnd('/') + "/" + url.trimStart('/')

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        @JvmStatic
        fun get(url: String) = RxHttp("GET", Kind.QUERY, url)

        @JvmStatic
        fun postJson(url: String) = RxHttp("POST", Kind.JSON, url)

        @JvmStatic
        fun postBody(url: String) = RxHttp("POST", Kind.BODY, url)

        @JvmStatic
        fun postForm(url: String) = RxHttp("POST", Kind.FORM, url)
    }
}

private fun Uri.displayName(context: Context): String {
    if (scheme == "file") return File(path!!).name
    context.contentResolver.query(this, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
        if (c.moveToFirst() && !c.isNull(0)) return c.getString(0)
    }
    return lastPathSegment ?: "file"
}

/** Streams the Uri's content each time OkHttp writes the body. */
private fun Uri.asRequestBody(context: Context): RequestBody {
    val name = displayName(context)
    val type: MediaType? = (if (scheme == "file") null else context.contentResolver.getType(this))
        ?.toMediaTypeOrNull() ?: URLConnection.guessContentTypeFromName(name)?.toMediaTypeOrNull()
    if (scheme == "file") return File(path!!).asRequestBody(type)
    val uri = this
    return object : RequestBody() {
        override fun contentType() = type

        override fun writeTo(sink: BufferedSink) {
            val input = context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
            input.source().use { sink.writeAll(it) }
        }
    }
}
