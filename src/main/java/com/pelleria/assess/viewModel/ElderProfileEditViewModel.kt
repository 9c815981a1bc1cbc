/*
 * Drives the elder profile form. loadData fetches grouped field definitions into items,
 * getElderInfoDetail fills formData from the elder's record, and syncFormDataToAssessData copies
 * those values into each field's content. Fields are linked to formData through their mappingKey,
 * and enabled recomputes isEnabled from the required fields after each change. Emergency contacts
 * and ID photos live in their own lists and are folded into formData only by
 * validateSubmitBasicInfo. That method stops at the first failing check; if every check passes,
 * submitBasicInfo posts all of formData together with taskId.
 */
package com.pelleria.assess.viewModel

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.pelleria.assess.entity.AssessData
import com.pelleria.assess.network.getMsg
import com.pelleria.assess.task
import com.pelleria.assess.user
import com.pelleria.assess.util.CheckForm
import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.flow.catch
import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.parse.SmartParser

/**
 * 老人信息编辑：表单结构来自服务器，老人详情填入 formData，提交后进入健康信息页。
 */
class ElderProfileEditViewModel : ViewModel() {
    val TAG = "ElderProfileEditViewModel"

    /**
     * 表单分组：分组名称及其字段
     */
    data class Title(
        val name: String = "",
        val assessData: List<AssessData> = emptyList()
    )

    /**
     * 紧急联系人
     */
    data class EmergencyContact(
        val relativeName: String = "",
        val relativePhone: String = ""
    )

    /**
     * 老人信息表单数据：字段名 → 值，未填写的字段读作 ""
     */
    class FormData {
        /**
         * Backed by a Compose state map, so composables that read a value recompose when it
         * changes.
         */
        private val values = mutableStateMapOf<String, String>()

        /**
         * A missing key reads as an empty string, so callers never handle null.
         */
        operator fun get(key: String): String = values[key] ?: ""

        operator fun set(key: String, value: String) {
            values[key] = value
        }

        /**
         * These typed accessors write into the same map, so their values are included in toMap.
         */
        var id: String
            get() = this["id"]
            set(value) { this["id"] = value }

        var emergencyContact: String
            get() = this["emergencyContact"]
            set(value) { this["emergencyContact"] = value }

        var recentPhoto: String
            get() = this["recentPhoto"]
            set(value) { this["recentPhoto"] = value }

        /**
         * A snapshot copy of the map, used as the request body.
         */
        fun toMap(): Map<String, String> = values.toMap()

        override fun toString(): String = values.toString()
    }

    val formData = FormData()
    /**
     * Field groups in the order the server sends them.
     */
    var items by mutableStateOf<List<Title>>(emptyList())

    /**
     * 证件照片地址，末尾始终留一个空位用于添加
     */
    var idPhotoList by mutableStateOf(listOf(""))
    /**
     * Starts with one blank contact; contacts with both fields blank are dropped at submit.
     */
    var emergencyContactList by mutableStateOf(listOf(EmergencyContact()))

    var isEdit by mutableStateOf(false)
    var isLoading by mutableStateOf(false)
    var isEnabled by mutableStateOf(false)
    var exitLoding by mutableStateOf(false)
    var isExitLodingDialog by mutableStateOf(false)

    /**
     * 正在上传的图片数量，大于 0 时不能提交
     */
    var loadingCount by mutableIntStateOf(0)

    /**
     * A getter, so the token is read again for every request.
     */
    val authHeaders: Map<String, String>
        get() = mapOf(
            "Authorization" to "Bearer ${user.accessToken}",
            "clientid" to "YOUR_CLIENT_ID"
        )

    /**
     * 从服务器获取老人信息表单结构
     */
    suspend fun loadData(context: Context) {
        isLoading = true
        RxHttp.get("/aea/elderInfo/usrapi/form")
            .apply {
                authHeaders.forEach { (key, value) -> addHeader(key, value) }
            }
            .toFlow<List<Title>>()
            .catch { e ->
                Log.e(TAG, "获取老人信息表单失败: ${e.message}", e)
                MessageManager.sendMessage(getMsg(e))
            }
            .collect {
                Log.d(TAG, "获取到老人信息表单，分组数: ${it.size}")
                items = it
                // Runs after items arrives so fields show values already in formData; enabled then
                // checks against the new items.
                syncFormDataToAssessData()
                enabled()
            }
    }

    /**
     * 获取老人信息详情并填入表单
     */
    suspend fun getElderInfoDetail(onSuccess: () -> Unit, onError: (String) -> Unit) {
        isLoading = true
        RxHttp.get("/aea/elderInfo/usrapi/detail/${task.elderId}")
            .apply {
                authHeaders.forEach { (key, value) -> addHeader(key, value) }
            }
            .toFlow(SmartParser.wrap<String>(String::class.java))
            .catch { e -> handleElderInfoDetailError(e, onError) }
            .collect(ElderInfoDetailCollector(this, onSuccess, onError))
    }

    /**
     * 将服务器返回的字段逐一写入表单，数字去掉多余的小数位
     */
    fun mapDataToFormData(map: Map<*, *>, formData: FormData) {
        // Entries with a null key or value are skipped, so the existing formData value for that
        // key stays.
        map.forEach { (key, value) ->
            if (key != null && value != null) {
                // Goes through valueToString so a whole number like 72.0 is stored as "72".
                formData[key.toString()] = valueToString(value)
            }
        }
    }

    /**
     * 把 formData 的值同步到各字段的 content
     */
    fun syncFormDataToAssessData() {
        // Fields without a mappingKey are kept unchanged.
        items = items.map { title ->
            title.copy(assessData = title.assessData.map { data ->
                if (data.mappingKey != null) data.copy(content = formData[data.mappingKey]) else data
            })
        }
    }

    /**
     * 必填字段都已填写时才可提交
     */
    fun enabled() {
        // Empty items keeps submission disabled. A field blocks submission only when it is
        // required, mapped, not of type slot-kv-input, and blank in formData; slot-kv-input fields
        // are also skipped in validateSubmitBasicInfo.
        isEnabled = items.isNotEmpty() && items.all { title ->
            title.assessData.all { data ->
                !data.required || data.mappingKey.isNullOrEmpty() || data.type == "slot-kv-input" ||
                        formData[data.mappingKey].isNotBlank()
            }
        }
    }

    /**
     * 按字段名返回校验规则，没有规则的字段返回 null
     */
    fun checkMappingKeyValue(mappingKey: String?): ((String) -> CheckForm.ValidationResult)? {
        // Fields not listed here have no format check; only the required check applies to them.
        return when (mappingKey) {
            "elderName" -> CheckForm::validateName
            "idCardNumber" -> CheckForm::validateIdCard
            "phone" -> CheckForm::validatePhone
            "age" -> CheckForm::validateAge
            "height" -> CheckForm::validateHeight
            "weight" -> CheckForm::validateWeight
            else -> null
        }
    }

    fun addEmergencyContact() {
        emergencyContactList = emergencyContactList + EmergencyContact()
        isEdit = true
    }

    fun removeEmergencyContact(idx: Int) {
        // An out-of-range index is ignored and nothing is marked as edited.
        if (idx in emergencyContactList.indices) {
            emergencyContactList = emergencyContactList.filterIndexed { i, _ -> i != idx }
            isEdit = true
            enabled()
        }
    }

    fun updateEmergencyContact(idx: Int, name: String? = null, phone: String? = null) {
        if (idx in emergencyContactList.indices) {
            // A null name or phone keeps the old value, so one field can be changed on its own.
            emergencyContactList = emergencyContactList.mapIndexed { i, contact ->
                if (i == idx) {
                    contact.copy(
                        relativeName = name ?: contact.relativeName,
                        relativePhone = phone ?: contact.relativePhone
                    )
                } else contact
            }
            isEdit = true
            enabled()
        }
    }

    /**
     * 写入第 index 张证件照片的地址；写满最后一个空位时再补一个空位
     */
    fun updateIdPhotoList(index: Int, url: String) {
        val list = idPhotoList.toMutableList()
        // An index past the end appends the url instead of replacing one.
        if (index in list.indices) list[index] = url else list.add(url)
        // Adds back a blank slot when the last one was filled. For example, ["a",""] updated at
        // index 1 with "b" gives ["a","b",""].
        if (list.last().isNotBlank()) list.add("")
        idPhotoList = list
        isEdit = true
        Log.d(TAG, "证件照片: $idPhotoList")
    }

    /**
     * 删除第 position 张证件照片
     */
    fun onIdPhotoDelete(uri: Uri, position: Int) {
        Log.d(TAG, "删除证件照片: $uri, position: $position")
        val list = idPhotoList.toMutableList()
        // An invalid position removes nothing.
        if (position in list.indices) list.removeAt(position)
        // For example, ["a","b",""] minus index 2 gives ["a","b"] and then a blank is appended,
        // while removing from [""] leaves [] and then [""].
        if (list.isEmpty() || list.last().isNotBlank()) list.add("")
        idPhotoList = list
        isEdit = true
    }

    /**
     * 校验表单，通过后提交到服务器；提交成功才回调 onSuccess
     */
    suspend fun validateSubmitBasicInfo(onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        // Checks fields in group order and reports only the first problem found.
        items.forEach { title ->
            title.assessData.forEach { data ->
                val key = data.mappingKey
                if (!key.isNullOrEmpty() && data.type != "slot-kv-input") {
                    val value = formData[key]
                    if (data.required && value.isBlank()) {
                        onFailure("请填写${data.title}")
                        return
                    }
                    // Validators run only on non-blank values, so an empty optional field passes.
                    val result = checkMappingKeyValue(key)?.takeIf { value.isNotBlank() }?.invoke(value)
                    if (result != null && !result.isValid) {
                        onFailure("${data.title}: ${result.errorMessage}")
                        return
                    }
                }
            }
        }
        // Drops contacts whose name and phone are both blank. Any remaining contact must have a
        // valid phone, even one with only a name filled.
        val contacts = emergencyContactList.filter {
            it.relativeName.isNotBlank() || it.relativePhone.isNotBlank()
        }
        contacts.forEach {
            val result = CheckForm.validatePhone(it.relativePhone)
            if (!result.isValid) {
                onFailure("紧急联系人${it.relativeName}: ${result.errorMessage}")
                return
            }
        }
        // Written only after every check passes, so a failed validation leaves formData unchanged.
        formData.id = task.elderId
        formData.emergencyContact = Gson().toJson(contacts)
        // Blank slots are dropped, so ["a","b",""] is sent as "a,b".
        formData["idPhotos"] = idPhotoList.filter { it.isNotBlank() }.joinToString(",")
        submitBasicInfo(onSuccess, onFailure)
    }

    private suspend fun submitBasicInfo(onSuccess: () -> Unit, onError: (String) -> Unit) {
        // Taken before the request is built, so later edits do not change what is sent.
        val body = formData.toMap()
        Log.d(TAG, "提交基本信息: $body")
        RxHttp.postJson("/aea/elderInfo/usrapi/submit")
            .apply {
                authHeaders.forEach { (key, value) -> addHeader(key, value) }
                body.forEach { (key, value) -> add(key, value) }
                add("taskId", task.id)
            }
            .toFlow<String>()
            .catch { e -> handleSubmitBasicInfoError(e, onError) }
            .collect(SubmitBasicInfoCollector(this) {
                // isEdit is cleared only after the server confirms the submit.
                isEdit = false
                onSuccess()
            })
    }

    /**
     * Whole doubles lose the ".0", so 72.0 becomes "72" while 1.5 stays "1.5". Any other type,
     * such as a list or map, is stored as JSON.
     */
    private fun valueToString(value: Any): String = when (value) {
        is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
        is String -> value
        else -> Gson().toJson(value)
    }
}
