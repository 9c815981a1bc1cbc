/*
 * Manages the health problems page as a list of single-choice AssessData items. Each item's
 * content holds the chosen child id or, for the other option, the typed text. loadData prefers the
 * local cache for task.id and fetches from the server only when the cache is empty; setData then
 * rebuilds each child's isSelect from content. The page must set selectIndex before calling
 * onSelect or setContent, because both change only that item. onNext caches the items first and
 * then commits them through commitBaseAnswers.
 */
package com.pelleria.assess.viewModel

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.assess.entity.AssessData
import com.pelleria.assess.entity.TimeData
import com.pelleria.assess.network.msg
import com.pelleria.assess.task
import com.pelleria.assess.user
import com.pelleria.assess.util.AssessDataStorage
import com.pelleria.assess.util.LocalStorage
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.util.getCurrentDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp

/**
 * 健康相关问题（导航第5项）
 * 各项为单选，content为选中项id（选"其他"时为填写的内容）；最后一项为文字填写，选填
 */
class HealthProblemViewModel : ViewModel() {
    /**
     * Replaced with a new list on every change, so Compose notices the update.
     */
    var items: List<AssessData> by mutableStateOf(listOf())
    // items中当前被修改项的下标
    var selectIndex by mutableIntStateOf(0)
    var isEnabled by mutableStateOf(false)
    var isEdit by mutableStateOf(false)
    var reminderDialog by mutableStateOf(false)
    // "其他"选项的输入框
    var inputDialog by mutableStateOf(false)
    var inputText by mutableStateOf("")

    var startTime by mutableStateOf("")

    //记录开始时间
    fun recordStartTime() {
        startTime = getCurrentDateTime()
    }

    /**
     * 加载数据，优先从本地缓存加载，如果没有则从服务器获取
     */
    fun loadData(context: Context) {
        viewModelScope.launch {
            val cachedData = AssessDataStorage.getHealth(context, task.id)
            if (cachedData.isNotEmpty()) {
                items = cachedData
                // A cached page counts as edited if any item already has content.
                isEdit = items.any { !it.content.isNullOrBlank() }
                Log.d(TAG, "从缓存加载数据，条目数: ${cachedData.size}, isEdit: $isEdit")
            } else {
                // getData launches its own coroutine, so the log line below runs before the data
                // arrives.
                getData()
                Log.d(TAG, "从服务器获取数据")
            }
        }
    }

    private fun getData() {
        viewModelScope.launch {
            RxHttp.postJson("/aea/taskBase/usrapi/getBaseInfo")
                .apply { getAuthHeaders().forEach { (key, value) -> addHeader(key, value) } }
                .add("taskId", task.id)
                .add("titleId", TITLE_ID)
                .toFlow<List<AssessData>>()
                .catch { e -> MessageManager.sendMessage(e.msg) }
                .collect { setData(it) }
        }
    }

    // 服务器数据只以content标记选中项，这里据此恢复children的选中状态；content不是选项id时为"其他"里填写的内容
    private fun setData(data: List<AssessData>) {
        items = data.map { item ->
            val isOther = !item.content.isNullOrBlank() && item.children?.none { it.id == item.content } == true
            item.copy(
                children = item.children?.map { child ->
                    child.copy(isSelect = child.id == item.content || (isOther && child.id == OTHER_ID))
                }
            )
        }
    }

    /**
     * 选择第selectIndex项的选项
     */
    fun onSelect(id: String) {
        // Only the item at selectIndex changes; its content becomes the chosen id.
        items = items.mapIndexed { index, item ->
            if (index == selectIndex) {
                item.copy(
                    children = item.children?.map { child -> child.copy(isSelect = child.id == id) },
                    content = id,
                    operationTime = getCurrentDateTime()
                )
            } else {
                item
            }
        }
    }

    /**
     * 填写第selectIndex项。jump为true时内容来自"其他"输入框：选中"其他"选项，输入的文字作为content
     */
    fun setContent(content: String, jump: Boolean = false) {
        items = items.mapIndexed { index, item ->
            if (index != selectIndex) {
                item
            } else if (jump) {
                item.copy(
                    children = item.children?.map { child -> child.copy(isSelect = child.id == OTHER_ID) },
                    content = content,
                    operationTime = getCurrentDateTime()
                )
            } else {
                // Text-entry items keep their children unchanged.
                item.copy(content = content, operationTime = getCurrentDateTime())
            }
        }
    }

    // 返回第一个未填写项的下标（最后一项选填，不计），全部已填写时返回-1
    suspend fun getBlankContentIndex(): Int {
        // Waits 300 ms before reading items, so the check sees items as they are after the wait.
        delay(300)
        // The optional last item is never checked. For example, three items with the second one
        // blank returns 1.
        return items.dropLast(1).indexOfFirst { it.content.isNullOrBlank() }
    }

    /**
     * 记录结束时间并保存
     */
    fun recordEndTime(context: Context) {
        // Stored together with this page's TITLE_ID.
        val timeData = TimeData(task.id, TITLE_ID, startTime, getCurrentDateTime())
        LocalStorage.saveTimeData(context, timeData)
    }

    fun onNext(context: Context, onSuccess: () -> Unit) {
        viewModelScope.launch {
            // 返回时回显数据，保留缓存
            AssessDataStorage.saveHealth(context, task.id, items)
            // Sends the current items with fresh auth headers; a failure only posts a message.
            commitBaseAnswers(items, getAuthHeaders())
                .catch { e -> MessageManager.sendMessage(e.msg) }
                .collect { onSuccess() }
        }
    }

    /**
     * 保存数据到本地存储
     */
    fun saveDataToLocalStorage(context: Context) {
        // Skips saving when nothing has loaded, so an empty list never overwrites the cache.
        if (items.isNotEmpty()) {
            viewModelScope.launch {
                AssessDataStorage.saveHealth(context, task.id, items)
                Log.d(TAG, "已保存数据到本地存储，条目数: ${items.size}, isEdit: $isEdit")
            }
        }
    }

    private fun getAuthHeaders(): Map<String, String> = mapOf(
        "Authorization" to "Bearer ${user.accessToken}",
        "clientid" to "YOUR_CLIENT_ID"
    )

    companion object {
        private const val TAG = "HealthProblemViewModel"
        // Page number of this section, used in requests and TimeData.
        private const val TITLE_ID = 5
        // 与页面上打开输入框的"其他"选项一致
        private const val OTHER_ID = "134"
    }
}
