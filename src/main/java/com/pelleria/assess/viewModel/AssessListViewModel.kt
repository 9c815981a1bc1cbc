/*
 * Keeps the current user's assessment list in Compose state, loads it from a paged HTTP endpoint
 * and mirrors it through the DAO, and downloads a PDF report for one assessment. At creation it
 * removes rows without a user id, starts observing the DAO flow for the user, and starts a forced
 * refresh. Network pages are written into the DAO rather than straight into items. The observer
 * copies each emission into localItems, and into items only while no refresh runs. Each request
 * ends by publishing localItems. loadJob lets refreshData cancel a page in flight before it starts
 * page 1.
 */
package com.pelleria.assess.viewModel

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.assess.user
import com.pelleria.assess.entity.Assess
import com.pelleria.assess.network.getMsg
import com.pelleria.assess.service.AssessDao
import com.pelleria.assess.util.MessageManager
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import rxhttp.toDownloadFlow
import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp

class AssessListViewModel : ViewModel(), KoinComponent {
    /**
     * Resolved lazily from Koin the first time it is used, which is the cleanup launched from
     * init.
     */
    private val assessDao: AssessDao by inject()
    var items by mutableStateOf<List<Assess>>(emptyList())
    var reportDialog by mutableStateOf(false)
    var currentProgress by mutableFloatStateOf(0f)

    // 分页相关状态
    var currentPage by mutableStateOf(1) // 当前页码从1开始
    var pageSize by mutableStateOf(10) // 每页显示数量
    var hasMoreData by mutableStateOf(true) // 是否还有更多数据
    var isLoading by mutableStateOf(false) // 是否正在加载
    var isRefreshing by mutableStateOf(false) // 是否正在下拉刷新

    // 数据保存时间
    private var lastRefreshTime = 0L
    /**
     * This is 300000 ms: a non-forced page-1 load made two minutes (120000 ms) after the last
     * page-1 success returns without a request.
     */
    private val CACHE_EXPIRATION_TIME = 5 * 60 * 1000 // 5分钟缓存过期

    // 数据库最近一次的数据：刷新期间不显示，刷新结束时补上
    private var localItems = emptyList<Assess>()
    // 正在进行的加载，刷新时取消
    private var loadJob: Job? = null

    /**
     * The observer is started before the first refresh, so the rows that refresh writes reach
     * localItems through the flow.
     */
    init {
        // 清理历史脏数据
        cleanupDirtyData()
        // 监听数据库变化
        setupDatabaseObserver()
        // 初始化加载数据
        refreshData()
    }

    private fun cleanupDirtyData() {
        viewModelScope.launch {
            try {
                assessDao.deleteAllWithoutUserId()
            } catch (e: Exception) {
                MessageManager.sendMessage("清理脏数据失败: ${e.message}")
            }
        }
    }

    private fun setupDatabaseObserver() {
        viewModelScope.launch {
            // The user id is read once here; if it is empty when the ViewModel is created, no
            // observer runs and localItems stays empty for this instance.
            if (user.userId.isNotEmpty()) {
                assessDao.getAssessByUserIdFlow(user.userId).collect { localData ->
                    localItems = localData
                    // 只有在不是手动刷新时才更新数据
                    if (!isRefreshing) {
                        // Held back during a refresh so the delete of old rows does not flash an
                        // empty list; the request's finally block publishes localItems.
                        items = localData
                    }
                }
            } else {
                items = emptyList()
            }
        }
    }

    // 刷新数据（重置分页状态）
    fun refreshData() {
        // A page still loading is cancelled, so the refresh is not dropped and its result is not
        // taken for page 1.
        loadJob?.cancel()
        isLoading = false
        currentPage = 1
        isRefreshing = true
        hasMoreData = true
        getData(forceRefresh = true)
    }

    // 加载更多数据
    fun loadMore() {
        // Ignored while a request runs or after a short page has shown there is nothing more.
        if (!isLoading && hasMoreData) {
            // The page number is advanced before the request and rolled back if the request fails,
            // so a failed page is asked for again on the next loadMore.
            currentPage++
            getData(forceRefresh = false)
        }
    }

    // 获取数据（支持分页和缓存）
    fun getData(forceRefresh: Boolean = false) {
        // Only one request runs at a time; refreshData cancels a page still loading before it calls
        // this.
        if (isLoading) return

        // Kept so that refreshData can cancel it.
        loadJob = viewModelScope.launch {
            if (user.accessToken.isEmpty()) {
                // Each early exit clears both flags, so a pull-to-refresh indicator does not stay
                // on.
                MessageManager.sendMessage("请先登录")
                isLoading = false
                isRefreshing = false
                return@launch
            }

            if (user.userId.isEmpty()) {
                MessageManager.sendMessage("用户ID不存在")
                isLoading = false
                isRefreshing = false
                return@launch
            }

            val currentTime = System.currentTimeMillis()

            // 检查是否需要刷新缓存
            if (!forceRefresh && currentPage == 1 &&
                currentTime - lastRefreshTime < CACHE_EXPIRATION_TIME
            ) {
                // 使用缓存数据
                isLoading = false
                isRefreshing = false
                return@launch
            }

            // Set only after the checks above, so an early return never leaves it true and blocks
            // later calls.
            isLoading = true

            // The path carries the user id, and the page is chosen by currentPage and pageSize.
            RxHttp.get("/aea/taskTotal/usrapi/evaList/${user.userId}/2")
                .addHeader("Authorization", "Bearer ${user.accessToken}")
                .addHeader("clientid", "YOUR_CLIENT_ID")
                .add("pageNum", currentPage)
                .add("pageSize", pageSize)
                .toFlow<List<Assess>>()
                .catch {
                    MessageManager.sendMessage(it.getMsg())
                    // If loadMore asked for page 3 and it failed, the page goes back to 2 and the
                    // next loadMore asks for 3 again.
                    if (!forceRefresh && currentPage > 1) currentPage--
                    isLoading = false
                    isRefreshing = false
                    // 刷新失败时显示数据库里已有的数据
                    items = localItems
                }
                .collect { assessList ->
                    try {
                        // 如果是第一页，更新刷新时间
                        if (currentPage == 1) {
                            lastRefreshTime = System.currentTimeMillis()
                        }

                        // 检查是否还有更多数据
                        hasMoreData = assessList.size >= pageSize

                        // 为每个评估项设置用户ID
                        val assessWithUserId = assessList.map { assess ->
                            assess.copy(userId = user.userId)
                        }

                        // 如果是强制刷新且为第一页，清理旧数据
                        if (forceRefresh && currentPage == 1) {
                            // Old rows go only on a forced page 1, so later pages add to earlier
                            // ones.
                            assessDao.deleteAllByUserId(user.userId)
                        }

                        // 插入新数据
                        if (assessWithUserId.isNotEmpty()) {
                            assessDao.insertMultiple(assessWithUserId)
                        }

                    } catch (e: Exception) {
                        MessageManager.sendMessage("保存评估列表失败: ${e.message}")
                    } finally {
                        isLoading = false
                        isRefreshing = false
                        // If the observer has not yet delivered the inserted rows, its next
                        // emission still updates items, because isRefreshing is now false.
                        items = localItems
                    }
                }
        }
    }

    fun download(context: Context, assess: Assess) {
        reportDialog = true
        currentProgress = 0f
        // The file sits in the external cache dir and is named by fileName, or report_<id>.pdf
        // when fileName is empty.
        val folder = File(
            context.applicationContext.externalCacheDir,
            assess.fileName.ifEmpty { "report_${assess.id}.pdf" }
        )
        // The authority must match a FileProvider declared for the app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context, "${context.applicationContext.packageName}.provider",
            folder
        )
        viewModelScope.launch {
            // The stream is written into the content URI, and its progress drives currentProgress
            // for the dialog.
            RxHttp.get(assess.reportUrl)
                .toDownloadFlow(context, uri)
                .onProgress { progress ->
                    currentProgress = progress.progress
                }.catch {
                    reportDialog = false
                    MessageManager.sendMessage(it.getMsg())
                }.collect { report ->
                    // PDF下载完成后，更新数据库中的报告信息
                    try {
                        // 更新评估记录
                        val userId = if (assess.userId.isNotEmpty()) assess.userId else user.userId
                        val updatedAssess = assess.copy(
                            uri = report.toString(),
                            userId = userId
                        )
                        assessDao.update(updatedAssess)
                        // 打开PDF文件
                        openPDF(context, report)
                    } catch (e: Exception) {
                        MessageManager.sendMessage("更新评估报告失败: ${e.message}")
                    } finally {
                        // On success and on failure here the dialog is closed; the catch above
                        // closes it when the download itself fails.
                        reportDialog = false
                    }
                }
        }
    }

    fun openPDF(context: Context, uri: Uri) {
        // The read grant lets the viewer open the FileProvider URI, and NEW_TASK allows a
        // non-Activity context.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/pdf")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // With no PDF viewer this throws; when called from download, the try there catches it and
        // reports it.
        context.startActivity(intent)
    }
}
