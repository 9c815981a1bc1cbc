// Stand-in for the RxHttp library (rxhttp.wrapper.exception), written for this project.
package rxhttp.wrapper.exception

import java.io.IOException
import okhttp3.Response

/** The HTTP status was not 2xx. */
class HttpStatusCodeException(val statusCode: Int, message: String? = null) :
    IOException(message ?: "HTTP $statusCode") {

    constructor(response: Response) :
        this(response.code, "HTTP ${response.code} ${response.message} ${response.request.method} ${response.request.url}")

    override fun getLocalizedMessage(): String = statusCode.toString()
}

/** The body was read but the server reported a failure: [errorCode] is its code, message its msg. */
class ParseException(val errorCode: String, message: String?, val response: Response? = null) :
    IOException(message) {

    override fun getLocalizedMessage(): String = errorCode

    override fun toString(): String =
        "${javaClass.name}: code=$errorCode, msg=$message" + (response?.let { " (${it.request.method} ${it.request.url})" } ?: "")
}
