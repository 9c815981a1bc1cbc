// Stand-in for the RxHttp library (rxhttp.wrapper.utils.convertTo), written for this project.
package rxhttp.wrapper.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException
import java.lang.reflect.Type
import kotlin.reflect.KClass
import okhttp3.Response
import rxhttp.wrapper.exception.HttpStatusCodeException

/**
 * Throws [HttpStatusCodeException] when the HTTP status is not 2xx, else parses the body with Gson
 * as `rawType<types...>` (for example `Response<List<AssessData>>`).
 */
fun <R> Response.convertTo(rawType: KClass<*>, vararg types: Type): R {
    if (!isSuccessful) throw HttpStatusCodeException(this)
    val type: Type = if (types.isEmpty()) rawType.java
    else TypeToken.getParameterized(rawType.java, *types.map { it.boxed() }.toTypedArray()).type
    val text = body?.string() ?: ""
    return RxGson.gson.fromJson<R>(text, type) ?: throw IOException("响应内容为空: ${request.url}")
}

/** Gson needs boxed type arguments: `typeOf<Boolean>().javaType` is the primitive `boolean`. */
private fun Type.boxed(): Type = if (this is Class<*> && isPrimitive) kotlin.javaObjectType else this

/** The Gson every parser of this stand-in uses. */
object RxGson {
    val gson: Gson = GsonBuilder().registerTypeAdapter(String::class.java, StringAdapter).create()

    /**
     * A String target accepts any JSON value. An upload result object (`{url,fileName,ossId}`)
     * becomes its `url`, the string that every String caller of /resource/oss/userUpload stores;
     * any other object or array becomes its JSON text.
     */
    private object StringAdapter : TypeAdapter<String>() {
        override fun write(out: JsonWriter, value: String?) {
            out.value(value)
        }

        override fun read(reader: JsonReader): String? = when (reader.peek()) {
            JsonToken.NULL -> reader.nextNull().let { null }
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            JsonToken.BEGIN_OBJECT, JsonToken.BEGIN_ARRAY -> {
                val element = JsonParser.parseReader(reader)
                val url = if (element.isJsonObject) element.asJsonObject.get("url") else null
                if (url != null && url.isJsonPrimitive) url.asString else element.toString()
            }
            else -> reader.nextString()
        }
    }
}
