/*
 * Builds the health information form in one coroutine in loadData, in three steps: fetch the field
 * groups, fetch the elder's saved values into formData, then apply any local draft on top. Because
 * the steps run in that order, draft values replace server values for the same key. formData,
 * keyed by each field's mappingKey, is the single store of answers. saveDataToLocalStorage writes
 * it into copies of the fields as the draft, and a successful saveHealthInfoToServer clears that
 * draft using the context kept by loadData.
 */
package com.pelleria.assess.viewModel

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.pelleria.assess.entity.AssessData
import com.pelleria.assess.network.getMsg
import com.pelleria.assess.task
import com.pelleria.assess.user
import com.pelleria.assess.util.AssessDataStorage
import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp

/**
 * 健康信息：表单结构与已填写的值来自服务器，未提交的修改暂存在本地。
 */
class HealthInfoViewModel : ViewModel() {
    private val TAG = "HealthInfoViewModel"

    /**
     * 表单分组：分组名称及其字段
     */
    data class Title(
        val name: String = "",
        val assessData: List<AssessData> = emptyList()
    )

    /**
     * Field groups from the server; enabled reads them to find the required fields.
     */
    var items by mutableStateOf<List<Title>>(emptyList())

    /**
     * 字段名 → 值
     */
    val formData = mutableStateMapOf<String, String>()

    var isEdit by mutableStateOf(false)
    var isLoading by mutableStateOf(false)
    var isEnabled by mutableStateOf(false)
    var reminderDialog by mutableStateOf(false)

    /**
     * 提交成功后用来清除本地暂存
     */
    private var appContext: Context? = null

    private val authHeaders: Map<String, String>
        get() = mapOf(
            "Authorization" to "Bearer ${user.accessToken}",
            "clientid" to "YOUR_CLIENT_ID"
        )

    /**
     * 获取表单结构和服务器上的健康信息，再叠加本地暂存的修改
     */
    fun loadData(context: Context) {
        // Keeps the application context rather than the passed one. loadData must run before a
        // successful save so the draft can be cleared.
        appContext = context.applicationContext
        viewModelScope.launch {
            isLoading = true
            // Each collect finishes before the next request starts, so the form structure is in
            // place before values arrive.
            RxHttp.get("/aea/healthInfo/usrapi/form")
                .apply {
                    authHeaders.forEach { (key, value) -> addHeader(key, value) }
                }
                .toFlow<List<Title>>()
                .catch { e ->
                    Log.e(TAG, "获取健康信息表单失败: ${e.message}")
                    MessageManager.sendMessage(e.getMsg())
                }
                .collect { items = it }

            // Server values are merged into formData and replace entries with the same key.
            RxHttp.get("/aea/healthInfo/usrapi/get/${task.elderId}")
                .apply {
                    authHeaders.forEach { (key, value) -> addHeader(key, value) }
                }
                .toFlow<Map<String, Any>>()
                .catch { e -> GetHealthInfoErrorHandler(this@HealthInfoViewModel).handle(e) }
                .collect(GetHealthInfoCollector(this@HealthInfoViewModel))

            // Read last, so a draft saved earlier overrides the server values.
            val draft = AssessDataStorage.getHealthInfo(context, task.id)
            if (draft.isNotEmpty()) {
                draft.forEach { data ->
                    if (data.mappingKey != null && data.content != null) {
                        // Draft entries without a mappingKey or content are skipped.
                        formData[data.mappingKey] = data.content
                    }
                }
                // A restored draft means there are unsent changes.
                isEdit = true
                Log.d(TAG, "从本地暂存恢复健康信息，条目数: ${draft.size}")
            }
            isLoading = false
            // Computed only after all three sources have been merged.
            enabled()
        }
    }

    /**
     * 将服务器返回的健康信息写入表单，数字去掉多余的小数位
     */
    fun mapDataToFormData(map: Map<String, Any>, formData: MutableMap<String, String>) {
        // Numbers are handled like valueToString on the profile page: 60.0 becomes "60", and lists
        // or maps become JSON.
        map.forEach { (key, value) ->
            formData[key] = when (value) {
                is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
                is String -> value
                else -> Gson().toJson(value)
            }
        }
    }

    /**
     * 必填字段都已填写时才可提交
     */
    fun enabled() {
        // A field blocks submission only when it is required, mapped, and blank in formData; an
        // empty items list also blocks it.
        isEnabled = items.isNotEmpty() && items.all { title ->
            title.assessData.all { data ->
                !data.required || data.mappingKey.isNullOrEmpty() || !formData[data.mappingKey].isNullOrBlank()
            }
        }
    }

    /**
     * 把当前填写的值暂存到本地
     */
    fun saveDataToLocalStorage(context: Context) {
        // Saves a copy of every field, with content taken from formData; unmapped fields are saved
        // as they are.
        AssessDataStorage.saveHealthInfo(context, task.id, items.flatMap { title ->
            title.assessData.map { data ->
                if (data.mappingKey != null) data.copy(content = formData[data.mappingKey]) else data
            }
        })
        // Logs that the form data was saved.
        FormDataSavedLogger().run()
    }

    /**
     * 提交健康信息，成功后清除本地暂存
     */
    suspend fun saveHealthInfoToServer(id: String, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        isLoading = true
        RxHttp.postJson("/aea/healthInfo/usrapi/save")
            .apply {
                authHeaders.forEach { (key, value) -> addHeader(key, value) }
                // Each formData entry is sent as its own top-level JSON field, alongside elderId
                // and taskId.
                formData.toMap().forEach { (key, value) -> add(key, value) }
                add("elderId", id)
                add("taskId", task.id)
            }
            .toFlow<String>()
            .catch { e -> SaveHealthInfoErrorHandler(this@HealthInfoViewModel, onFailure).handle(e) }
            .collect(SaveHealthInfoCollector(this@HealthInfoViewModel) {
                isEdit = false
                // Clears the draft only if loadData has stored a context; otherwise the draft
                // stays.
                appContext?.let { AssessDataStorage.clearHealthInfo(it, task.id) }
                onSuccess()
            })
    }
}
