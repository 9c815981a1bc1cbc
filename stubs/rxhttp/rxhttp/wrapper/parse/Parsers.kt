// Stand-in for the RxHttp library (rxhttp.wrapper.parse), written for this project.
package rxhttp.wrapper.parse

import java.io.IOException
import java.lang.reflect.Type
import okhttp3.Response
import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.utils.RxGson

/** Turns an OkHttp response into a value. */
fun interface Parser<T> {
    @Throws(IOException::class)
    fun onParse(response: Response): T
}

/** A parser that knows the type(s) it produces; subclassed by network.ResponseParser. */
abstract class TypeParser<T>(protected vararg val types: Type) : Parser<T>

/** Reads the raw body with no {code,msg,data} unwrapping: the body text for String, else Gson. */
class SmartParser<T> private constructor(type: Type) : TypeParser<T>(type) {

    @Suppress("UNCHECKED_CAST")
    override fun onParse(response: Response): T {
        if (!response.isSuccessful) throw HttpStatusCodeException(response)
        val text = response.body?.string() ?: ""
        val type = types[0]
        return if (type == String::class.java) text as T else RxGson.gson.fromJson<T>(text, type)
    }

    companion object {
        @JvmStatic
        fun <T> wrap(type: Type): Parser<T> = SmartParser(type)
    }
}
