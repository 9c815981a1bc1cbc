// Stand-in for the app's backend (stubs/server), written for this project: the app's real backend
// cannot be had. This file: reading requests (query, JSON, form, multipart) and writing responses.
package stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.net.URLDecoder

internal val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

/** One uploaded multipart part. */
internal class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray)

/** A parsed request; [user] is set by the router for routes that need a login. */
internal class Req(val ex: HttpExchange, val body: ByteArray, val groups: List<String>) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.rawPath
    val query: Map<String, String> = parseUrlEncoded(ex.requestURI.rawQuery)
    var user: UserRec? = null
    private val contentType = ex.requestHeaders.getFirst("Content-Type") ?: ""

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    /** The body as JSON (null when it is not JSON). */
    val json: JsonElement? by lazy {
        if (body.isEmpty()) null else runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)) }.getOrNull()
    }

    val obj: JsonObject get() = json?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    /** Fields of an application/x-www-form-urlencoded or multipart body. */
    val form: Map<String, String> by lazy {
        when {
            contentType.startsWith("application/x-www-form-urlencoded") -> parseUrlEncoded(String(body, Charsets.UTF_8))
            contentType.startsWith("multipart/") ->
                parts.filter { it.fileName == null }.associate { it.name to String(it.bytes, Charsets.UTF_8) }
            else -> emptyMap()
        }
    }

    val parts: List<Part> by lazy { if (contentType.startsWith("multipart/")) parseMultipart(contentType, body) else emptyList() }

    /** A field from the query, the form or the JSON object, in that order. */
    fun param(name: String): String? = query[name] ?: form[name] ?: obj.str(name)
}

/** What a handler answers. */
internal class Resp(val status: Int, val contentType: String, val bytes: ByteArray, val headers: Map<String, String> = emptyMap())

internal fun jsonResp(value: Any?, status: Int = 200) =
    Resp(status, "application/json;charset=UTF-8", gson.toJson(value).toByteArray(Charsets.UTF_8))

/** The backend's usual envelope {code, msg, data}. */
internal fun ok(data: Any?, msg: String = "操作成功") = jsonResp(linkedMapOf("code" to 200, "msg" to msg, "data" to data))

internal fun fail(code: Int, msg: String) = jsonResp(linkedMapOf("code" to code, "msg" to msg, "data" to null))

/** A business error: the handler stops and the router answers {code, msg}. */
internal class ApiError(val code: Int, override val message: String) : RuntimeException(message)

internal fun bad(msg: String): Nothing = throw ApiError(500, msg)

internal fun JsonObject.str(name: String): String? {
    val e = get(name) ?: return null
    return when {
        e is JsonNull -> null
        e.isJsonPrimitive -> e.asString
        else -> e.toString()
    }
}

internal fun JsonElement?.strOrNull(): String? =
    if (this == null || this is JsonNull) null else if (isJsonPrimitive) asString else toString()

internal fun parseUrlEncoded(text: String?): Map<String, String> {
    if (text.isNullOrEmpty()) return emptyMap()
    val map = LinkedHashMap<String, String>()
    text.split('&').filter { it.isNotEmpty() }.forEach { pair ->
        val i = pair.indexOf('=')
        val k = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8")
        val v = if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8")
        map[k] = v
    }
    return map
}

/** Splits a multipart/form-data body at its boundary and reads each part's headers. */
internal fun parseMultipart(contentType: String, body: ByteArray): List<Part> {
    val boundary = contentType.split(';').map { it.trim() }.firstOrNull { it.startsWith("boundary=") }
        ?.removePrefix("boundary=")?.trim('"') ?: return emptyList()
    val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val parts = ArrayList<Part>()
    var pos = indexOf(body, delimiter, 0)
    while (pos >= 0) {
        var start = pos + delimiter.size
        if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
        start += 2 // CRLF after the delimiter
        val next = indexOf(body, delimiter, start)
        if (next < 0) break
        val end = next - 2 // CRLF before the next delimiter
        val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
        if (headerEnd in start until end) {
            val headers = String(body, start, headerEnd - start, Charsets.UTF_8).split("\r\n")
            val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", true) } ?: ""
            val type = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
            val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: ""
            val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            parts += Part(name, fileName, type, body.copyOfRange(headerEnd + 4, end))
        }
        pos = next
    }
    return parts
}

private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - pattern.size) {
        for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
        return i
    }
    return -1
}

internal fun readAll(ex: HttpExchange): ByteArray = ex.requestBody.use { input ->
    val out = ByteArrayOutputStream()
    input.copyTo(out)
    out.toByteArray()
}

/** Paging as the backend does it: pageNum from 1, pageSize rows. */
internal fun <T> List<T>.page(pageNum: Int?, pageSize: Int?): List<T> {
    val size = (pageSize ?: 10).coerceAtLeast(1)
    val num = (pageNum ?: 1).coerceAtLeast(1)
    return drop((num - 1) * size).take(size)
}
