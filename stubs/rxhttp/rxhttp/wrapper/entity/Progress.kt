// Stand-in for the RxHttp library (rxhttp.wrapper.entity.Progress), written for this project.
package rxhttp.wrapper.entity

/**
 * Download progress. [progress] is a Float from 0 to 1 (the Compose convention the callers assign
 * it to); [totalSize] is -1 when the server sends no length.
 */
class Progress(val currentSize: Long, val totalSize: Long) {
    val progress: Float
        get() = if (totalSize > 0) (currentSize.toFloat() / totalSize).coerceIn(0f, 1f) else 0f

    override fun toString() = "Progress(currentSize=$currentSize, totalSize=$totalSize, progress=$progress)"
}
