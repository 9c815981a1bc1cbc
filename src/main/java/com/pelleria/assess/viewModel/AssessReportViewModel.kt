/*
 * Holds the report screen's state for the current global task. getReport loads the server summary
 * into data and clears needsReport, getLocation fills address, and the dialog flags drive the
 * screen's prompts. onCommit sends the address, the three signatures and this task's stored timing
 * records, and on success empties signatureList. recordStartTime and recordEndTime bracket the
 * time spent here and store it through LocalStorage.
 */
package com.pelleria.assess.viewModel

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.assess.entity.Report
import com.pelleria.assess.entity.TimeData
import com.pelleria.assess.network.msg
import com.pelleria.assess.signatureList
import com.pelleria.assess.task
import com.pelleria.assess.user
import com.pelleria.assess.util.LocalStorage
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.util.getCurrentDateTime
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp

/**
 * 老年人能力评估报告：汇总得分、评估地点、三方签名与提交。
 * 签名本身保存在全局 signatureList（0 主评估员，1 副评估员，2 信息提供者）。
 */
class AssessReportViewModel : ViewModel() {
    // 服务器汇总的报告数据（各项得分、等级、明细）
    var data by mutableStateOf(Report())

    // 汇总数据尚未取得时为 true，进入页面时据此加载一次
    var needsReport by mutableStateOf(true)

    // 评估地点
    var address by mutableStateOf("")

    // 删除签名确认框，type 为要删除的签名类型（主评估员/副评估员/信息提供者）
    var openDialog by mutableStateOf(false)
    var type by mutableStateOf("")

    // 定位权限被关闭时的提示框
    var locationDialog by mutableStateOf(false)

    // 手动编辑评估地点的输入框
    var editDialog by mutableStateOf(false)

    /**
     * True from the moment onCommit is called until its request either fails or returns.
     */
    var isSavingReport by mutableStateOf(false)

    var startTime by mutableStateOf("")

    fun recordStartTime() {
        startTime = getCurrentDateTime()
    }

    /**
     * Saves a TimeData for task.id with the fixed value 10, startTime and the current time. If
     * recordStartTime was not called first, the saved start is empty.
     */
    fun recordEndTime(context: Context) {
        val endTime = getCurrentDateTime()
        LocalStorage.saveTimeData(context, TimeData(task.id, 10, startTime, endTime))
    }

    // 获取报告汇总数据
    fun getReport() {
        viewModelScope.launch {
            RxHttp.postJson("/aea/taskReport/usrapi/summary")
                .apply {
                    getAuthHeaders().forEach { (key, value) -> addHeader(key, value) }
                }
                .add("taskId", task.id)
                .toFlow<Report>()
                .catch { MessageManager.sendMessage(it.msg) }
                .collect {
                    data = it
                    // Set only on success, so a failed load leaves needsReport true.
                    needsReport = false
                }
        }
    }

    // 定位获取评估地点（无定位时可手动输入）
    fun getLocation(context: Context) {
        // The helper calls back only on success, so after a failure or timeout address keeps its
        // previous value.
        com.pelleria.assess.util.getLocation(context, viewModelScope) { address = it }
    }

    // 提交报告
    fun onCommit(context: Context, onSuccess: () -> Unit, onError: (String) -> Unit) {
        isSavingReport = true
        viewModelScope.launch {
            RxHttp.postJson("/aea/taskReport/usrapi/commit")
                .apply {
                    getAuthHeaders().forEach { (key, value) -> addHeader(key, value) }
                }
                .add("taskId", task.id)
                .add("address", address)
                .add("assessorSign", signatureList[0])
                .add("assessorDeputySign", signatureList[1])
                .add("informantSign", signatureList[2])
                .add("timeList", LocalStorage.getTimeDataList(context, task.id).map { mapOf(
                    "moduleId" to it.moduleId,
                    "startTime" to it.startTime,
                    "endTime" to it.endTime
                )})
                .toFlow<String?>()
                .catch {
                    isSavingReport = false
                    onError(it.msg)
                }
                .collect {
                    isSavingReport = false
                    // 报告已提交，清空签名供下一个任务使用
                    for (i in signatureList.indices) signatureList[i] = ""
                    onSuccess()
                }
        }
    }

    /**
     * Built on each call, so every request reads user.accessToken as it is at that moment.
     */
    private fun getAuthHeaders(): Map<String, String> = mapOf(
        "Authorization" to "Bearer ${user.accessToken}",
        "clientid" to "YOUR_CLIENT_ID"
    )
}
