/*
 * Runs a paged questionnaire for one titleId within the current task. It loads questions from the
 * local cache or the server, records the chosen option for each question, moves a page index
 * through the questions and a preview page, and commits the answers. The Compose state items holds
 * the questions with their child options. currentQuestionIndex runs from 0 to items.size, where
 * items.size is the preview page. saveDataToLocalStorage stores unfinished answers so a later
 * loadData restores them instead of fetching again, and recordEndTime pairs with an earlier
 * recordStartTime.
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch

import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp

/**
 * titleId is the cache key next to the task id and is sent with both the list and the commit
 * requests.
 */
class AssessAbilityViewModel(private val titleId: String) : ViewModel() {
    /**
     * Always replaced with a new list rather than changed in place, so Compose sees each update.
     */
    var items: List<AssessData> by mutableStateOf(listOf())

    /**
     * Sent unchanged as totalScore in onNext; nothing in this class changes it.
     */
    var score by mutableIntStateOf(0)

    /**
     * Index of the item that onSelect writes the answer into; this class never moves it along with
     * currentQuestionIndex.
     */
    var selectIndex by mutableIntStateOf(0)

    var startTime by mutableStateOf("")

    /**
     * Values 0 to items.size-1 show a question; the value items.size shows the preview page.
     */
    var currentQuestionIndex by mutableIntStateOf(0)

    /**
     * When true, the next onSelect returns to the preview instead of moving on, then clears the
     * flag.
     */
    var isEditingFromPreview = false

    /**
     * Stays true from the start of onSelect until its 500 ms navigation coroutine ends, so taps in
     * between are dropped.
     */
    var isProcessingSelection = false

    fun goToPreviousQuestion() {
        if (currentQuestionIndex > 0) {
            currentQuestionIndex -= 1
        }
    }

    fun goToNextQuestion() {
        // With an empty list, size-1 is -1, so the index stays put.
        if (currentQuestionIndex < items.size - 1) {
            currentQuestionIndex += 1
        }
    }

    fun recordStartTime() {
        startTime = getCurrentDateTime()
    }

    private fun checkAndShowPreview() {
        // Goes straight to preview only when every question already has content; an empty list
        // stays on index 0.
        if (items.isNotEmpty() && items.all { it.content != null }) {
            currentQuestionIndex = items.size
        }
    }

    // 加载数据
    fun loadData(context: Context) {
        viewModelScope.launch {
            // 先尝试从本地缓存加载数据
            val cachedData = AssessDataStorage.getAssessAbility(
                context,
                task.id,
                titleId
            )

            if (cachedData.isNotEmpty()) {
                // 使用本地缓存数据
                items = cachedData
                checkAndShowPreview()
                Log.d("AssessAbilityViewModel", "从缓存加载数据，条目数: ${cachedData.size}")
            } else {
                // 如果没有缓存数据，才从服务器获取
                getData()
                Log.d("AssessAbilityViewModel", "从服务器获取数据")
            }
        }
    }

    private fun getData() {
        viewModelScope.launch {
            // Each list the server sends replaces items through setData; on failure only an error
            // message is sent and items is left as it was.
            RxHttp.postJson("/aea/taskScale/usrapi/list")
                .apply {
                    getAuthHeaders().forEach { (key, value) -> addHeader(key, value) }
                }
                .add("taskId", task.id)
                .add("titleId", titleId)
                .toFlow<List<AssessData>>()
                .catch { MessageManager.sendMessage(it.msg) }
                .collect { setData(it) }
        }
    }

    private fun setData(listData: List<AssessData>) {
        items = listData.map { item ->
            if (item.content != null && item.children != null) {
                item.copy(
                    baseId = item.baseId ?: "",
                    children = item.children.map { child ->
                        child.copy(
                            baseId = child.baseId ?: "",
                            isSelect = child.id == item.content
                        )
                    }
                )
            } else {
                item
            }
        }
        checkAndShowPreview()
    }

    fun recordEndTime(context: Context, moduleId: Int) {
        val endTime = getCurrentDateTime()
        // startTime is still "" if recordStartTime was never called.
        val timeData = TimeData(task.id, moduleId, startTime, endTime)
        LocalStorage.saveTimeData(context, timeData)
    }

    fun onNext(onSuccess: () -> Unit) {
        viewModelScope.launch {
            // Builds the commit payload: id becomes the task id, the question's own id moves to
            // scaleId, the options are dropped, and scaleInfoId and score come from the selected
            // child. An unanswered item gets a null scaleInfoId and score 0.
            val updatedItems = items.map { item ->
                val selectedChild = item.children?.find { it.isSelect }
                item.copy(
                    id = task.id,
                    scaleId = item.id,
                    children = null,
                    scaleInfoId = selectedChild?.id,
                    score = selectedChild?.score ?: 0
                )
            }

            RxHttp.postJson("/aea/taskScale/usrapi/commit")
                .apply {
                    getAuthHeaders().forEach { (key, value) -> addHeader(key, value) }
                }
                .add("taskScaleList", updatedItems.map { mapOf(
                    "taskId" to it.id,
                    "titleId" to it.titleId,
                    "content" to it.content,
                    "operationTime" to it.operationTime,
                    "baseId" to it.baseId,
                    "scaleId" to it.scaleId,
                    "scaleInfoId" to it.scaleInfoId,
                    "score" to it.score,
                    "title" to it.title
                )})
                .add("totalScore", score)
                .add("titleId", titleId)
                .toFlow<String>()
                .catch { MessageManager.sendMessage(it.msg) }
                .collect { onSuccess() }
        }
    }

    // 保存数据到本地
    fun saveDataToLocalStorage(context: Context) {
        // An empty list is not written, so an older cached copy stays in place.
        if (items.isNotEmpty()) {
            run { // at once: when the page is left, the screen's view model (and its scope) is already cleared
                AssessDataStorage.saveAssessAbility(
                    context,
                    task.id,
                    titleId,
                    items
                )
                Log.d("AssessAbilityViewModel", "已保存数据到本地存储，条目数: ${items.size}")
            }
        }
    }

    fun onSelect(id: String) {
        // 防止快速点击
        if (isProcessingSelection) {
            Log.d("AssessAbilityViewModel", "忽略快速点击")
            return
        }

        isProcessingSelection = true

        // Writes the chosen option id into content, stamps operationTime and marks only the
        // matching child as selected; all other items stay as they were.
        items = items.mapIndexed { index, node ->
            if (index == selectIndex) {
                node.copy(
                    baseId = node.baseId ?: "",
                    children = node.children?.map { child ->
                        child.copy(
                            baseId = child.baseId ?: "",
                            isSelect = child.id == id
                        )
                    },
                    content = id,
                    operationTime = getCurrentDateTime()
                )
            } else {
                node
            }
        }

        // Computed on the updated list before the delay, so it already includes this answer.
        val allAnswered = items.all { it.content != null }

        // With 5 items: at index 4 with all answered the page goes to 5 (preview); at index 4 with
        // item 1 still blank it goes to 1; at index 2 it goes to 3. Coming from the preview
        // overrides all of these.
        viewModelScope.launch {
            try {
                // 短暂延迟，确保当前操作完成
                delay(500)

                // 如果是从预览页面进入编辑，则返回预览页面
                if (currentQuestionIndex < items.size && isEditingFromPreview) {
                    currentQuestionIndex = items.size
                    isEditingFromPreview = false
                } else if (allAnswered && currentQuestionIndex == items.size - 1) {
                    // 所有题目都已回答，且当前页面为最后一题：进入预览页面
                    currentQuestionIndex = items.size
                } else if (currentQuestionIndex < items.size - 1) {
                    // 未到最后一题：进入下一题
                    goToNextQuestion()
                } else if (currentQuestionIndex >= items.size - 1) {
                    // 如果处于最后一题，始终检查是否有未回答的题目
                    val nextBlankIndex = items.indexOfFirst { it.content == null }
                    if (nextBlankIndex != -1) {
                        currentQuestionIndex = nextBlankIndex
                    }
                }
            } finally {
                // Cleared in finally so the guard also lifts if the coroutine is cancelled during
                // the delay.
                isProcessingSelection = false
            }
        }
    }

    /**
     * After the delay, returns the first index whose content is null, or -1 when every item is
     * answered or the list is empty.
     */
    suspend fun getBlankContentIndex(): Int {
        // 添加短暂延迟，确保数据更新完成
        delay(300)
        items.forEachIndexed { index, item ->
            if (item.content == null) {
                return index
            }
        }
        return -1
    }

    /**
     * Added to both requests; the access token is read again on each call.
     */
    private fun getAuthHeaders(): Map<String, String> = mapOf(
        "Authorization" to "Bearer ${user.accessToken}",
        "clientid" to "YOUR_CLIENT_ID"
    )
}
