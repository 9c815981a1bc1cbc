/*
 * Keeps a paged, filterable list of pending evaluation tasks as Compose state and fetches pages
 * from the server with RxHttp inside viewModelScope. getData is the one loader: a refresh resets
 * paging and replaces the items, while a load-more appends the next page. updateSearchQuery and
 * updateEvalStatus change a filter and start a refresh. The loading flags are set synchronously
 * before the coroutine starts and cleared when a response or an error arrives. Only the latest
 * load is tracked, in loadJob.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.assess.entity.LimitResponse
import com.pelleria.assess.entity.TodoEvaluatedTask
import com.pelleria.assess.network.msg
import com.pelleria.assess.user
import com.pelleria.assess.util.MessageManager
import kotlin.random.Random
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import rxhttp.toFlow
import rxhttp.wrapper.param.BaseRxHttp
import rxhttp.wrapper.param.RxHttp

class TodoEvaluatedListViewModel : ViewModel() {
    private val TAG = "TodoEvaluatedListViewModel"

    /**
     * Sent as the evalStatus filter; assigning it directly does not reload, while updateEvalStatus
     * does.
     */
    var evalStatus by mutableStateOf(0)

    var items by mutableStateOf<List<TodoEvaluatedTask>>(emptyList())
        private set

    var isLoading by mutableStateOf(false)
        private set
    var isLoadingMore by mutableStateOf(false)
        private set
    var hasError by mutableStateOf(false)
        private set
    var total by mutableStateOf(0)
        private set
    /**
     * Number of the last page that was loaded, not the page being requested.
     */
    var currentPage by mutableStateOf(1)
        private set
    var pageSize by mutableStateOf(10)
        private set

    var hasMoreData by mutableStateOf(true)
        private set

    var itemEvalStatus by mutableStateOf(0)

    var searchQuery by mutableStateOf("")
        private set

    // 正在进行的加载（刷新或加载更多），新的刷新会取消它
    private var loadJob: Job? = null

    @OptIn(ExperimentalStdlibApi::class)
    fun getData(refresh: Boolean = true) {
        // 刷新时取消仍在进行的加载：搜索词或状态可能已变，旧的结果不再显示，也不再追加到新的第一页
        if (refresh && (isLoading || isLoadingMore)) {
            Log.d(TAG, "正在加载中，取消上一次请求")
            loadJob?.cancel()
        }
        // Only load-more calls can be skipped here; a refresh always goes ahead.
        if (!refresh && (isLoadingMore || !hasMoreData)) {
            Log.d(TAG, if (isLoadingMore) "正在加载更多数据，跳过重复请求" else "没有更多数据了")
            return
        }

        // 初始化状态
        if (refresh) {
            // The flags are set before the coroutine starts, so a second call made at once already
            // sees them: a load-more returns early, a refresh cancels this load.
            isLoading = true
            isLoadingMore = false
            currentPage = 1
            hasMoreData = true
        } else {
            isLoadingMore = true
        }
        hasError = false

        Log.d(TAG, "开始加载数据，当前页码: $currentPage")

        loadJob = viewModelScope.launch {
            try {
                // The headers are built inside the coroutine, so the token is read when the
                // request is made.
                val headers = getAuthHeaders()
                Log.d(TAG, "请求头: ${headers.keys}")

                // A new random value is added to the query on each call, so no two request URLs
                // are the same.
                RxHttp
                    .get("/aea/taskTotal/usrapi/pendingTasks?random=${Random.nextInt()}")
                    .apply {
                        headers.forEach { (k, v) ->
                            addHeader(k, v)
                            Log.d(TAG, "添加请求头: $k")
                        }
                    }
                    .addAll(
                        mapOf(
                            // currentPage holds the last loaded page; loading more requests the next one
                            "pageNum" to if (refresh) currentPage else currentPage + 1,
                            "pageSize" to pageSize,
                            "elderInfo" to searchQuery.trim(),
                            "evalStatus" to evalStatus,
                        )
                    )
                    .toFlow(
                        BaseRxHttp.wrapResponseParser<LimitResponse<TodoEvaluatedTask>>(
                            typeOf<LimitResponse<TodoEvaluatedTask>>().javaType
                        )
                    )
                    .catch { e ->
                        Log.e(TAG, "加载数据失败: ${e.message}", e)
                        // Falls back to a fixed text when the error gives no message.
                        MessageManager.sendMessage(e.msg ?: "加载数据失败")
                        hasError = true
                        isLoading = false
                        isLoadingMore = false
                    }
                    .collect { resp ->
                        Log.d(TAG, "原始响应: $resp")

                        val rows = resp.rows
                        if (rows == null) {
                            Log.e(TAG, "响应中的 rows 为 null")
                            // On a load-more, a null rows value leaves the items and hasMoreData
                            // as they were.
                            if (refresh) items = emptyList()
                        } else {
                            Log.d(TAG, "行数: ${rows.size}")
                            val newItems = rows.map { item ->
                                Log.d(TAG, "项目 ID: ${item.id}, 老人名称: ${item.elderName}, 创建时间: ${item.createTime}, 期望时间: ${item.expectTime}")
                                item
                            }

                            // With pageSize 10 and a total of 25, a refresh gives 10 items, and 10
                            // < 25 keeps hasMoreData true. Two load-mores request pages 2 and 3
                            // and give 20 and then 25 items. At 25, hasMoreData turns false.
                            items = if (refresh) newItems else items + newItems
                            hasMoreData = items.size < resp.total
                            // The page only advances when rows came back, so after an empty page
                            // the next load-more asks for the same page again.
                            if (!refresh && newItems.isNotEmpty()) currentPage++
                        }

                        // Total is taken from every response, even when rows is null.
                        total = resp.total
                        isLoading = false
                        isLoadingMore = false
                        Log.d(
                            TAG,
                            "更新后的 items 数量: ${items.size}, 总数: $total, 当前页: $currentPage, 是否还有更多: $hasMoreData"
                        )
                    }
            } catch (e: CancellationException) {
                // 被新的刷新取消：状态已由新的请求接管
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "加载数据异常: ${e.message}", e)
                MessageManager.sendMessage("加载数据异常: ${e.message}")
                hasError = true
                isLoading = false
                isLoadingMore = false
            }
        }
    }

    fun loadMore() {
        getData(false)
    }

    fun updateSearchQuery(query: String) {
        // The same query does not reload; a changed one resets to page 1.
        if (query != searchQuery) {
            searchQuery = query
            getData()
        }
    }

    fun updateEvalStatus(status: Int) {
        if (status != evalStatus) {
            evalStatus = status
            // The old rows are cleared at once, so rows from the previous status are not shown
            // while the new page loads.
            items = emptyList()
            getData()
        }
    }

    /**
     * The Authorization value is built from user.accessToken at the moment of the call.
     */
    private fun getAuthHeaders(): Map<String, String> {
        return mapOf(
            "Authorization" to "Bearer ${user.accessToken}",
            "clientid" to "YOUR_CLIENT_ID"
        )
    }
}
