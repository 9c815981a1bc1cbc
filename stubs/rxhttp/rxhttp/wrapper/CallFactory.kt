// Stand-in for the RxHttp library (rxhttp.wrapper.CallFactory), written for this project.
package rxhttp.wrapper

import okhttp3.Call

/** Something that builds an OkHttp call: the receiver of toFlow / toDownloadFlow. */
interface CallFactory {
    fun newCall(): Call
}
