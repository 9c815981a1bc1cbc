// Stand-in for the RxHttp library (rxhttp.RxHttpPlugins), written for this project: RxHttp is not
// served by any registry. Holds the shared OkHttpClient, the base URL put in front of relative paths,
// and the global param assembly (the Authorization header set by util.addHeader).
package rxhttp

import okhttp3.OkHttpClient
import rxhttp.wrapper.param.RxHttp

object RxHttpPlugins {
    @Volatile
    var okHttpClient: OkHttpClient = OkHttpClient()
        private set

    @Volatile
    var domain: String = ""
        private set

    @Volatile
    internal var onParamAssembly: ((RxHttp) -> Unit)? = null
        private set

    /** Sets the client every request is made with. */
    fun init(client: OkHttpClient): RxHttpPlugins = apply { okHttpClient = client }

    /** Sets the base URL for relative paths (with or without a leading slash). */
    fun setDomain(url: String): RxHttpPlugins = apply { domain = url }

    /** Runs on every request before it is sent, unless the request calls setAssemblyEnabled(false). */
    fun setOnParamAssembly(assembly: ((RxHttp) -> Unit)?): RxHttpPlugins = apply { onParamAssembly = assembly }
}
