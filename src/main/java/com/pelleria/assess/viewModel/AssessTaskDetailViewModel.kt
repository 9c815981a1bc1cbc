/*
 * Loads one assessment task's detail for a Compose screen, exposes it as observable state and
 * answers completion questions from it. getDetail fetches by the shared task id. It publishes
 * parts of the response into separate state fields and the sealed uiState, then rewrites the
 * shared task from the response. checkComplete and updateTask report through caller callbacks
 * instead of state, and updateTask also rewrites the shared task. Both completion checks read
 * taskTitleStatus, so they can only return true once that map holds the required entries.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.assess.entity.AssessData
import com.pelleria.assess.entity.ElderInfo
import com.pelleria.assess.entity.Task
import com.pelleria.assess.entity.TaskTotal
import com.pelleria.assess.entity.TodoEvaluatedTaskDetail
import com.pelleria.assess.network.code
import com.pelleria.assess.network.msg
import com.pelleria.assess.task
import com.pelleria.assess.user
import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp

/**
 * 任务详情页的加载状态
 */
sealed interface AssessTaskDetailUiState {
    /**
     * Initial value of uiState before getDetail has produced a result.
     */
    object Loading : AssessTaskDetailUiState
    data class Success(val detail: TodoEvaluatedTaskDetail) : AssessTaskDetailUiState
    data class Error(val message: String) : AssessTaskDetailUiState
}

/**
 * Screen state lives in Compose mutableStateOf fields, so composables reading them recompose when
 * a request in viewModelScope writes them.
 */
class AssessTaskDetailViewModel : ViewModel() {
    /**
     * 标签
     */
    private val TAG = "AssessTaskDetailViewModel"
    /**
     * 任务详情数据
     */
    var taskDetail by mutableStateOf<TodoEvaluatedTaskDetail?>(null)

    /**
     * 长者基本信息
     */
    var elderInfo by mutableStateOf<ElderInfo?>(null)

    /**
     * 任务总数信息
     */
    var taskTotal by mutableStateOf<TaskTotal?>(null)

    /**
     * 任务标题状态
     */
    var taskTitleStatus by mutableStateOf<Map<String, String>?>(null)

    /**
     * 控制资料编辑对话框的显示状态
     */
    var showProfileEditDialog by mutableStateOf(false)

    /**
     * 加载状态
     */
    var isLoading by mutableStateOf(false)

    /**
     * 任务详情的加载状态
     */
    val uiState = mutableStateOf<AssessTaskDetailUiState>(AssessTaskDetailUiState.Loading)

    /**
     * 获取任务详情
     * 调用后台接口，传入任务ID，获取任务详情数据，并更新状态变量
     */
    fun getDetail() {
        // The request path uses the id of the shared task at launch time, so task must already
        // hold the wanted id when this is called.
        viewModelScope.launch {
            // 调用后台接口，传入任务ID，获取任务详情数据
            RxHttp.get("/aea/taskTotal/usrapi/task/info/${task.id}")
                .apply {
                    // 添加授权头
                    getAuthHeaders().forEach { (key, value) ->
                        addHeader(key, value)
                    }
                }
                .toFlow<TodoEvaluatedTaskDetail>()
                .catch {
                    // On failure the screen switches to Error and the same message is shown
                    // through MessageManager; the separate state fields keep their previous
                    // values.
                    uiState.value = AssessTaskDetailUiState.Error(it.msg)
                    MessageManager.sendMessage(it.msg)
                }
                .collect { detail ->
                    taskDetail = detail
                    elderInfo = detail.elderInfo
                    taskTotal = detail.taskTotal
                    taskTitleStatus = detail.taskTitleStatus
                    // Rebuilds the shared task from taskTotal.taskId and elderInfo.elderId of the
                    // response, so later requests that read task use these ids.
                    task = Task(id = detail.taskTotal.taskId, elderId = detail.elderInfo.elderId)
                    // Success is written after the separate fields have been filled from the same
                    // detail.
                    uiState.value = AssessTaskDetailUiState.Success(detail)
                    Log.d("AssessTaskDetailViewModel", "${detail}")
                }
        }
    }

    /**
     * 检查任务是否完成
     * @param taskId 任务ID
     * @param onSuccess 返回检查结果的回调函数
     * @param onError 任务出错时执行的回调函数
     */
    fun checkComplete(taskId: String,onSuccess: (isComplete: Boolean) -> Unit, onError: (error: String) -> Unit) {
        viewModelScope.launch {
            // 记录请求开始时间
            val startTime = System.currentTimeMillis()
            // This try only catches exceptions thrown outside the flow; errors raised by the
            // request are handled by the catch operator below, so onError is not called twice for
            // the same failure.
            try {
                // 使用RxHttp查询任务信息
                RxHttp.get("/aea/elderInfo/usrapi/checkComplete/$taskId")
                    .addHeader("Authorization", "Bearer ${user.accessToken}")
                    .addHeader("clientid", "YOUR_CLIENT_ID")
                    .toFlow<Boolean>()
                    .catch {
                        // 记录请求结束时间
                        val endTime = System.currentTimeMillis()
                        Log.e(TAG, "更新任务失败: $it, 耗时: ${endTime - startTime}ms")
                        // A 400 response counts as "not complete" rather than an error, so
                        // onSuccess(false) runs and onError does not.
                        if(it.code == 400) {
                            Log.e(TAG, it.msg)
                            onSuccess(false)
                        } else {
                            // Any other failure goes to onError with the throwable's message, or a
                            // fixed fallback text when that message is null.
                            onError(it.message ?: "更新任务异常")
                        }
                    }
                    .collect { isComplete ->
                        // 记录请求结束时间
                        val endTime = System.currentTimeMillis()
                        Log.d(TAG, "更新任务成功: $isComplete, 耗时: ${endTime - startTime}ms")
                        onSuccess(isComplete)
                    }
            } catch (e: Exception) {
                Log.e(TAG, "更新任务异常: ${e.message}", e)
                // Falls back to a different default text when the exception has no message.
                onError(e.message ?: "系统内部错误")
            }
        }
    }

    /**
     * 更新任务
     * @param id 任务ID
     * @param onSuccess 成功回调
     */
    fun updateTask(id: String,onSuccess: (elderId: String) -> Unit) {
        viewModelScope.launch {
            // The header map is the receiver of this apply, which lets the inner apply below walk
            // it with forEach while adding each entry as a request header.
            getAuthHeaders().apply {
                RxHttp.postJson("/aea/taskTotal/usrapi/update")
                    .add("id",id)
                    .add("evalStatus",1)
                    .apply {
                        // 添加授权头
                        forEach { (key, value) ->
                            addHeader(key, value)
                            Log.d(TAG, "添加请求头: $key")
                        }
                    }
                    .toFlow<AssessData>()
                    .catch {
                        Log.e(TAG, "更新数据失败: ${it.message}", it)
                        // Only the failure path clears isLoading; the success path leaves it
                        // unchanged.
                        isLoading = false
                        MessageManager.sendMessage(it.msg ?: "更新数据失败")
                    }
                    .collect {
                        Log.d(TAG, "原始响应: $it")
                        // A response without elderId is only logged; onSuccess is not called and
                        // the shared task stays as it was.
                        if (it.elderId == null) {
                            Log.e(TAG, "更新数据失败: <elderId===null> $it")
                        } else {
                            // The shared task is replaced before the caller is notified, so code
                            // run from onSuccess already sees the new id and elderId.
                            task = Task(id = it.id, elderId = it.elderId)
                            onSuccess(it.elderId)
                        }
                    }
                }
        }
    }

    /**
     * 判断老人能力评估基础信息是否完成
     * @return 是否完成
     */
    fun isElderAbilityAssessmentBaseInfoCompleted() : Boolean {
        // Keys "1" to "5" of taskTitleStatus must each map to "1"; a missing key, any other value
        // or a null map gives false. For example, with keys 1–4 set to "1" and key 5 set to "0",
        // the loop returns false at i = 5.
        for (i in 1..5) {
            if (taskTitleStatus?.get("$i") != "1") {
                return false
            }
        }
        return true
    }

    /**
     * 判断老人能力评估是否完成
     * @return 是否完成
     */
    fun isElderAbilityAssessmentCompleted() : Boolean {
        // Same rule as the base-info check but over keys "6" to "9", so the two checks look at
        // separate keys and can disagree.
        for(i in 6..9){
            if(taskTitleStatus?.get("$i") != "1"){
                return false
            }
        }
        return true
    }

    /**
     * A new map is built on each call, so the next request picks up the current user.accessToken.
     */
    private fun getAuthHeaders(): Map<String, String> {
        return mapOf(
            "Authorization" to "Bearer ${user.accessToken}",
            "clientid" to "YOUR_CLIENT_ID"
        )
    }
}
