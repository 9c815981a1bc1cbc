/*
 * Holds the provider and contact section (title 3) as AssessData items, edited through
 * selectIndex. loadData prefers the cached list and otherwise fetches base data, whose children
 * selection is rebuilt by setData. Kin info from a separate request is kept in kinInfo.
 * applyKinInfo fills only blank name and phone items, and it is called again after base data
 * arrives, so the order of the two responses does not matter. onNext saves locally and then
 * commits through commitBaseAnswers, which builds one row per item including the item id.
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
import com.pelleria.assess.entity.KinInfo
import com.pelleria.assess.entity.TimeData
import com.pelleria.assess.network.msg
import com.pelleria.assess.task
import com.pelleria.assess.user
import com.pelleria.assess.util.AssessDataStorage
import com.pelleria.assess.util.CheckForm
import com.pelleria.assess.util.LocalStorage
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.util.getCurrentDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp

/**
 * 信息提供者与联系人信息表（导航第3项）
 * items: 0 信息提供者姓名, 1 与老人的关系（单选，"其他"为95）, 2 联系人姓名, 3 联系人电话
 */
class ProviderAndContactViewModel : ViewModel() {
    var items: List<AssessData> by mutableStateOf(listOf())
    // items中当前被修改项的下标
    var selectIndex by mutableIntStateOf(0)
    var isEnabled by mutableStateOf(false)
    /**
     * Private, and read through isEdit(). It is set by onSelect and setContent, or from the cache
     * when any loaded item has content.
     */
    private var edit by mutableStateOf(false)
    var reminderDialog by mutableStateOf(false)
    // "其他"选项的输入框
    var inputDialog by mutableStateOf(false)
    var inputText by mutableStateOf("")

    var startTime by mutableStateOf("")

    // 从老人档案获取的亲属信息，只填入仍为空的项
    private var kinInfo: KinInfo? = null

    /**
     * 联系电话（第4项）已填写但格式不对：手机号或固话（区号-号码）
     */
    val phoneError: Boolean
        get() {
            // getOrNull avoids a crash before items load. A blank phone is never reported as an
            // error.
            val phone = items.getOrNull(PHONE_INDEX)?.content
            return !phone.isNullOrBlank() && !CheckForm.validatePhone(phone).isValid
        }

    fun isEdit(): Boolean = edit

    //记录开始时间
    fun recordStartTime() {
        startTime = getCurrentDateTime()
    }

    /**
     * 加载数据，优先从本地缓存加载，如果没有则从服务器获取
     */
    fun loadData(context: Context) {
        viewModelScope.launch {
            val cachedData = AssessDataStorage.getProviderContact(context, task.id)
            // An empty cache counts as no cache, which is why saveDataToLocalStorage never stores
            // an empty list.
            if (cachedData.isNotEmpty()) {
                items = cachedData
                edit = items.any { !it.content.isNullOrBlank() }
                Log.d(TAG, "从缓存加载数据，条目数: ${cachedData.size}, isEdit: $edit")
            } else {
                // getData launches its own coroutine, so loadData does not wait for the request.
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
        // With children "1" and "95", content "1" selects only child 1. Free text such as a typed
        // relation selects the OTHER_ID child. Blank content, or null children, selects nothing.
        items = data.map { item ->
            val isOther = !item.content.isNullOrBlank() && item.children?.none { it.id == item.content } == true
            item.copy(
                children = item.children?.map { child ->
                    child.copy(isSelect = child.id == item.content || (isOther && child.id == OTHER_ID))
                }
            )
        }
        // Applied after items are set, so kin info that arrived earlier still fills the blank
        // fields.
        applyKinInfo()
    }

    /**
     * 获取老人的亲属信息（信息提供者、联系人姓名与电话），用来预填空白项
     */
    @Suppress("UNUSED_PARAMETER")
    fun getKinInfo(context: Context) {
        // A failure is only logged and kinInfo keeps its previous value. The context parameter is
        // unused.
        viewModelScope.launch {
            RxHttp.get("/aea/elderInfo/usrapi/kinInfo/${task.id}")
                .apply { getAuthHeaders().forEach { (key, value) -> addHeader(key, value) } }
                .toFlow<KinInfo>()
                .catch { e -> Log.d(TAG, "获取亲属信息失败: ${e.msg}") }
                .collect {
                    kinInfo = it
                    applyKinInfo()
                    Log.d(TAG, "获取亲属信息: $it")
                }
        }
    }

    private fun applyKinInfo() {
        // Returns early until kin info has arrived.
        val kin = kinInfo ?: return
        // Index 1, the relationship item, is never filled from kin info.
        val values = mapOf(0 to kin.infoProvider, 2 to kin.kinName, PHONE_INDEX to kin.kinPhone)
        items = items.mapIndexed { index, item ->
            val value = values[index]
            // Only blank items are filled, so cached or typed content wins. Filled items get a
            // fresh operationTime.
            if (item.content.isNullOrBlank() && !value.isNullOrBlank()) {
                item.copy(content = value, operationTime = getCurrentDateTime())
            } else {
                item
            }
        }
    }

    /**
     * 选择第selectIndex项的选项
     */
    fun onSelect(id: String) {
        edit = true
        // Single choice: exactly the children whose id equals id are selected, and content becomes
        // that id.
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
        edit = true
        items = items.mapIndexed { index, item ->
            if (index != selectIndex) {
                item
            } else if (jump) {
                // The typed text is stored as content and the OTHER_ID child is marked. setData
                // makes the same inference when data is reloaded from the server.
                item.copy(
                    children = item.children?.map { child -> child.copy(isSelect = child.id == OTHER_ID) },
                    content = content,
                    operationTime = getCurrentDateTime()
                )
            } else {
                // Plain text fields keep their children unchanged.
                item.copy(content = content, operationTime = getCurrentDateTime())
            }
        }
    }

    // 返回第一个未填写项的下标，全部已填写时返回-1
    suspend fun getBlankContentIndex(): Int {
        delay(300)
        // Unlike the basic-info form, every item counts here, whether or not it is required.
        return items.indexOfFirst { it.content.isNullOrBlank() }
    }

    /**
     * 记录结束时间并保存
     */
    fun recordEndTime(context: Context) {
        val timeData = TimeData(task.id, TITLE_ID, startTime, getCurrentDateTime())
        LocalStorage.saveTimeData(context, timeData)
    }

    fun onNext(context: Context, onSuccess: () -> Unit) {
        viewModelScope.launch {
            // The local save happens first and does not depend on the commit result.
            AssessDataStorage.saveProviderContact(context, task.id, items)
            // The flow is cold, so the request is sent on collect. On failure a message is shown
            // and onSuccess is not called.
            commitBaseAnswers(items, getAuthHeaders())
                .catch { e -> MessageManager.sendMessage(e.msg) }
                .collect { onSuccess() }
        }
    }

    /**
     * 保存数据到本地存储
     */
    fun saveDataToLocalStorage(context: Context) {
        // An empty list is skipped because loadData would treat it as no cache.
        if (items.isNotEmpty()) {
            viewModelScope.launch {
                AssessDataStorage.saveProviderContact(context, task.id, items)
                Log.d(TAG, "已保存数据到本地存储，条目数: ${items.size}, isEdit: $edit")
            }
        }
    }

    /**
     * Built on each call, so it uses the current token.
     */
    private fun getAuthHeaders(): Map<String, String> = mapOf(
        "Authorization" to "Bearer ${user.accessToken}",
        "clientid" to "YOUR_CLIENT_ID"
    )

    companion object {
        private const val TAG = "ProviderAndContactViewModel"
        private const val TITLE_ID = 3
        // Read by phoneError and applyKinInfo to find the contact phone item.
        private const val PHONE_INDEX = 3
        // 与页面上打开输入框的"其他"选项一致
        private const val OTHER_ID = "95"
    }
}

/**
 * Sends a section's answers to the base-info commit, one row per item; sections 3 and 5 share it.
 */
internal fun commitBaseAnswers(items: List<AssessData>, headers: Map<String, String>) =
    RxHttp.postBody("/aea/taskBase/usrapi/commit")
        .apply { headers.forEach { (key, value) -> addHeader(key, value) } }
        .setBody(items.map { item ->
            mapOf(
                "taskId" to task.id,
                "titleId" to item.titleId,
                "id" to item.id,
                "content" to item.content,
                "operationTime" to item.operationTime,
                "baseId" to item.baseId,
                "scaleId" to item.scaleId,
                "score" to item.score,
                "title" to item.title
            )
        })
        .toFlow<String>()
