/*
 * Holds the assessment groups shown on screen and refreshes each title's status from the server.
 * The constructor builds three fixed groups, with titles numbered 1 to 9. getData posts the
 * current task id with auth headers, parses the reply as a list of TitleStatus and swaps in copies
 * of the groups carrying the matched statuses. Because items is Compose state, each reassignment
 * notifies the UI.
 */
package com.pelleria.assess.viewModel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.assess.network.msg
import com.pelleria.assess.task
import com.pelleria.assess.user
import com.pelleria.assess.entity.AssessGroup
import com.pelleria.assess.entity.TitleStatus
import com.pelleria.assess.util.MessageManager
import kotlin.reflect.typeOf
import kotlin.reflect.javaType
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import rxhttp.toFlow
import rxhttp.wrapper.param.BaseRxHttp
import rxhttp.wrapper.param.RxHttp

class GBAssessViewModel : ViewModel() {
    var items by mutableStateOf(listOf<AssessGroup>())
    var reminderDialog by mutableStateOf(false)

    init {
        val items = mutableListOf<AssessGroup>()
        items.add(
            AssessGroup(
                "老年人能力评估基本信息表", listOf(
                    TitleStatus(null,null, 1, "评估信息表"),
                    TitleStatus(null,null, 2, "评估对象基本信息表"),
                    TitleStatus(null,null, 3, "信息供应者与联系人信息表"),
                    TitleStatus(null,null, 4, "疾病诊断和用药情况表"),
                    TitleStatus(null,null, 5, "健康相关问题"),
                )
            )
        )
        items.add(
            AssessGroup(
                "老年人能力评估", listOf(
                    TitleStatus(null,null, 6, "自理能力评估表"),
                    TitleStatus(null,null, 7, "基础运动能力评估表"),
                    TitleStatus(null,null, 8, "精神状态评估表"),
                    TitleStatus(null,null, 9, "感知觉与社会参与评估表"),
                )
            )
        )
        // This group has no titles, so getData leaves it as it is.
        items.add(
            AssessGroup(
                "老年人能力评估报告",
                listOf()
            )
        )
        // A single assignment publishes all three groups as one state change.
        this.items = items
    }

    @OptIn(ExperimentalStdlibApi::class)
    fun getData() {
        // The launch is tied to viewModelScope, so it is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            // Titles match by titleId. If the reply holds titleId 7, only title 7 takes that
            // status, and titles with no match keep theirs. If ids repeat, the first entry wins.
            // On failure, catch sends a message and items stays unchanged.
            RxHttp.postJson("/aea/taskTitleStatus/usrapi/taskStatus")
                .apply { getAuthHeaders().forEach { (key, value) -> addHeader(key, value) } }
                .add("taskId", task.id)
                .toFlow(BaseRxHttp.wrapResponseParser<List<TitleStatus>>(typeOf<List<TitleStatus>>().javaType))
                .catch { MessageManager.sendMessage(it.msg) }
                .collect { resp ->
                    // Apply the server-side status to each matching title
                    items = items
                        .map { it.copy(item = it.item.map { title -> resp.firstOrNull { status -> title.titleId == status.titleId }?.let { title.copy(status = it.status) } ?: title }) }
                }
        }
    }

    /**
     * The map is built on each call, so every request reads the current user.accessToken.
     */
    private fun getAuthHeaders() = mapOf(
        "Authorization" to "Bearer ${user.accessToken}",
        "clientid" to "YOUR_CLIENT_ID",
    )
}
