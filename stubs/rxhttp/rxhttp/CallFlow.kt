// Stand-in for the RxHttp library (rxhttp.toFlow / rxhttp.toDownloadFlow / rxhttp.CallFlow), written
// for this project. Requests run on Dispatchers.IO inside the flow.
package rxhttp

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import kotlin.coroutines.coroutineContext
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.runInterruptible
import rxhttp.wrapper.CallFactory
import rxhttp.wrapper.entity.Progress
import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.param.BaseRxHttp
import rxhttp.wrapper.parse.Parser

/**
 * A cold flow of one request's result. [onProgress] also delivers download progress to its
 * callback, in the collector's context.
 */
class CallFlow<T> internal constructor(
    private val execute: suspend (report: suspend (Progress) -> Unit) -> T,
) : Flow<T> {

    override suspend fun collect(collector: FlowCollector<T>) =
        flow { emit(execute {}) }.flowOn(Dispatchers.IO).collect(collector)

    @Suppress("UNCHECKED_CAST")
    fun onProgress(progress: suspend (Progress) -> Unit): Flow<T> =
        flow<Any?> { emit(Done(execute { emit(it) })) }
            .flowOn(Dispatchers.IO)
            .transform { if (it is Done<*>) emit(it.value as T) else progress(it as Progress) }

    private class Done<T>(val value: T)
}

/** Runs the request and parses the response with [parser]. */
fun <T> CallFactory.toFlow(parser: Parser<T>): CallFlow<T> =
    CallFlow { runInterruptible { newCall().execute().use { parser.onParse(it) } } }

/** Runs the request and unwraps the server's {code,msg,data} into T (network.ResponseParser). */
@OptIn(ExperimentalStdlibApi::class)
inline fun <reified T> CallFactory.toFlow(): CallFlow<T> =
    toFlow(BaseRxHttp.wrapResponseParser<T>(typeOf<T>().javaType))

/** Downloads the body into [uri] (a file:// path or a content:// Uri) and emits [uri]. */
fun CallFactory.toDownloadFlow(context: Context, uri: Uri): CallFlow<Uri> = CallFlow { report ->
    newCall().execute().use { response ->
        if (!response.isSuccessful) throw HttpStatusCodeException(response)
        val body = response.body ?: throw IOException("下载内容为空")
        val total = body.contentLength()
        var done = 0L
        var reported = -1
        openOutput(context, uri).use { out ->
            body.byteStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    coroutineContext.ensureActive()
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    done += n
                    val percent = if (total > 0) (done * 100 / total).toInt() else -1
                    if (percent != reported) {
                        reported = percent
                        report(Progress(done, total))
                    }
                }
            }
        }
        if (total <= 0) report(Progress(done, done))
    }
    uri
}

private fun openOutput(context: Context, uri: Uri): OutputStream =
    if (uri.scheme == null || uri.scheme == "file") {
        val file = File(uri.path!!)
        file.parentFile?.mkdirs()
        FileOutputStream(file)
    } else {
        context.contentResolver.openOutputStream(uri, "wt") ?: throw IOException("无法写入 $uri")
    }
