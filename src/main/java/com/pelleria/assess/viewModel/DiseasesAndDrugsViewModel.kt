/*
 * Holds the diseases-and-drugs page as Compose state: one AssessData for the multi-select
 * diagnosis and a separate list of Drug rows. loadData reads the local cache for task.id first and
 * calls the server only when no cached diagnosis exists; getData then splits the first returned
 * item into diseases and drugs. Every edit replaces diseases or drugs with a new copy and sets
 * isEdit. onNext writes the cache before committing, and recordStartTime must run before
 * recordEndTime so the saved TimeData has a real start.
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
import com.pelleria.assess.entity.Drug
import com.pelleria.assess.entity.TimeData
import com.pelleria.assess.network.msg
import com.pelleria.assess.task
import com.pelleria.assess.user
import com.pelleria.assess.util.AssessDataStorage
import com.pelleria.assess.util.LocalStorage
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.util.getCurrentDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp

/**
 * 疾病诊断和用药情况表（导航第4项）
 * diseases: 疾病诊断（多选，content为逗号分隔的选项id，value为其他疾病），drugs: 用药情况
 */
class DiseasesAndDrugsViewModel : ViewModel() {
    /**
     * Diagnosis item. content holds the comma-separated ids of the selected children, and value
     * holds the free text entered for other diseases.
     */
    var diseases by mutableStateOf(AssessData())
    /**
     * Replaced with a new list on every change rather than mutated, so Compose notices the update.
     */
    var drugs: List<Drug> by mutableStateOf(listOf())
    // 药品名称的搜索结果
    var drugsList: List<Drug>? by mutableStateOf(null)
    // drugs中当前操作的下标
    var selectIndex by mutableIntStateOf(0)
    /**
     * True once the user changes anything, or when cached data already holds answers.
     */
    var isEdit by mutableStateOf(false)
    var reminderDialog by mutableStateOf(false)
    // 删除药品确认框
    var openDialog by mutableStateOf(false)
    // 药品名称搜索框
    var medicineNameDialog by mutableStateOf(false)
    /**
     * Sent as the name query parameter by getDrugs.
     */
    var searchMedicineName by mutableStateOf("")
    // 其他疾病输入框
    var inputDialog by mutableStateOf(false)
    var inputText by mutableStateOf("")
    // 正在等待或进行中的药品搜索，输入变化时取消，只搜索最后一次输入
    var searchJob: Job? = null

    /**
     * Empty until recordStartTime runs; recordEndTime saves whatever value is here.
     */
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
            // A null diagnosis means nothing is cached for this task. In that case the cached drug
            // list is ignored and the server is asked instead.
            val (cachedDiseases, cachedDrugs) = AssessDataStorage.getDiseasesAndDrugs(context, task.id)
            if (cachedDiseases != null) {
                diseases = cachedDiseases
                drugs = cachedDrugs
                // A cached page counts as edited if any answer is present. For example, null
                // content, blank value and two drugs gives true.
                isEdit = !diseases.content.isNullOrBlank() || diseases.value.isNotBlank() || drugs.isNotEmpty()
                Log.d(TAG, "从缓存加载数据，药品数: ${drugs.size}, isEdit: $isEdit")
            } else {
                // getData launches its own coroutine, so the log line below runs before the
                // response arrives.
                getData()
                Log.d(TAG, "从服务器获取数据")
            }
        }
    }

    private fun getData() {
        viewModelScope.launch {
            // Requests the saved answers for this task and page. A failure only posts a message
            // and leaves the current state as it is.
            RxHttp.postJson("/aea/taskBase/usrapi/getBaseInfo")
                .apply { getAuthHeaders().forEach { (key, value) -> addHeader(key, value) } }
                .add("taskId", task.id)
                .add("titleId", TITLE_ID)
                .toFlow<List<AssessData>>()
                .catch { e -> MessageManager.sendMessage(e.msg) }
                .collect { data ->
                    // 第一项为疾病诊断，已保存的用药在其taskMedicineList中
                    val item = data.firstOrNull() ?: return@collect
                    // Rebuilds each child's isSelect from content. For example, content "3,7"
                    // selects the children with ids 3 and 7, and null content selects none.
                    val selectedIds = item.content?.split(",") ?: emptyList()
                    // The item's own drug list is dropped here because drugs is the list that gets
                    // edited; onNext sends drugs back under taskMedicineList.
                    diseases = item.copy(
                        children = item.children?.map { child -> child.copy(isSelect = child.id in selectedIds) },
                        taskMedicineList = null
                    )
                    drugs = item.taskMedicineList ?: emptyList()
                }
        }
    }

    /**
     * 疾病诊断的多选结果，ids以逗号分隔
     */
    fun onDiseasesChange(ids: String) {
        isEdit = true
        // Splits the ids the same way getData does, so the isSelect flags and content stay in
        // step.
        val selectedIds = ids.split(",")
        diseases = diseases.copy(
            children = diseases.children?.map { child -> child.copy(isSelect = child.id in selectedIds) },
            content = ids,
            operationTime = getCurrentDateTime()
        )
    }

    /**
     * 其他疾病输入框确认：记入diseases的value
     */
    fun setContent() {
        isEdit = true
        // Stored trimmed, so text made only of spaces becomes blank.
        diseases = diseases.copy(value = inputText.trim(), operationTime = getCurrentDateTime())
        inputDialog = false
        inputText = ""
    }

    fun addDrug() {
        isEdit = true
        // 新药品的临时id，不与现有药品重复
        val id = maxOf(System.currentTimeMillis(), (drugs.maxOfOrNull { it.id } ?: 0L) + 1)
        drugs = drugs + Drug(id = id)
    }

    // 删除selectIndex处的药品并关闭确认框
    fun deleteDrug() {
        // Ignores a selectIndex that is out of range after the list has shrunk. The dialog closes
        // either way.
        if (selectIndex in drugs.indices) {
            isEdit = true
            drugs = drugs.filterIndexed { index, _ -> index != selectIndex }
        }
        openDialog = false
    }

    /**
     * Matches rows by id, not by position, so the right row is changed even after deletions shift
     * the indices.
     */
    private fun updateDrug(drug: Drug, change: (Drug) -> Drug) {
        isEdit = true
        drugs = drugs.map { if (it.id == drug.id) change(it) else it }
    }

    /**
     * Each field setter goes through updateDrug, so every edit also sets isEdit.
     */
    fun onNameChange(drug: Drug, name: String) = updateDrug(drug) { it.copy(medicineName = name) }

    fun onMethodChange(drug: Drug, method: String) = updateDrug(drug) { it.copy(medicineMethod = method) }

    fun onDosageChange(drug: Drug, dosage: String) = updateDrug(drug) { it.copy(medicineDosage = dosage) }

    fun onFrequencyChange(drug: Drug, frequency: String) = updateDrug(drug) { it.copy(medicineFrequency = frequency) }

    /**
     * 按searchMedicineName搜索药品，结果放入drugsList
     */
    suspend fun getDrugs() {
        // Suspends until the request completes, so cancelling the calling job also stops the
        // search. On error, drugsList keeps its previous result.
        RxHttp.get("/aea/medicine/usrapi/list")
            .apply { getAuthHeaders().forEach { (key, value) -> addHeader(key, value) } }
            .addQuery("name", searchMedicineName)
            .toFlow<List<Drug>>()
            .catch { e -> MessageManager.sendMessage(e.msg) }
            .collect { drugsList = it }
    }

    /**
     * 记录结束时间并保存
     */
    fun recordEndTime(context: Context) {
        // Stored together with this page's TITLE_ID, so the timing is tied to this section of the
        // task.
        val timeData = TimeData(task.id, TITLE_ID, startTime, getCurrentDateTime())
        LocalStorage.saveTimeData(context, timeData)
    }

    fun onNext(context: Context, onSuccess: () -> Unit) {
        viewModelScope.launch {
            // 返回时回显数据，保留缓存
            AssessDataStorage.saveDiseasesAndDrugs(context, task.id, diseases, drugs)
            // The server takes a one-entry list that mirrors the diagnosis fields, with the edited
            // drugs attached.
            val postData = listOf(
                mapOf(
                    "taskId" to task.id,
                    "titleId" to diseases.titleId,
                    "id" to diseases.id,
                    "content" to diseases.content,
                    "value" to diseases.value,
                    "operationTime" to diseases.operationTime,
                    "baseId" to diseases.baseId,
                    "scaleId" to diseases.scaleId,
                    "score" to diseases.score,
                    "title" to diseases.title,
                    "taskMedicineList" to drugs
                )
            )
            // onSuccess runs for each emitted response. On failure, only a message is shown and
            // the page stays where it is.
            RxHttp.postBody("/aea/taskBase/usrapi/commit")
                .apply { getAuthHeaders().forEach { (key, value) -> addHeader(key, value) } }
                .setBody(postData)
                .toFlow<String>()
                .catch { e -> MessageManager.sendMessage(e.msg) }
                .collect { onSuccess() }
        }
    }

    /**
     * 保存数据到本地存储
     */
    fun saveDataToLocalStorage(context: Context) {
        // 未加载到疾病诊断时不保存，以免空数据覆盖缓存
        if (diseases.id.isNotBlank()) {
            // Reached only when a diagnosis with a non-blank id has been loaded.
            viewModelScope.launch {
                AssessDataStorage.saveDiseasesAndDrugs(context, task.id, diseases, drugs)
                Log.d(TAG, "已保存数据到本地存储，药品数: ${drugs.size}, isEdit: $isEdit")
            }
        }
    }

    /**
     * Rebuilt on each call, so the current user.accessToken is always the one used.
     */
    private fun getAuthHeaders(): Map<String, String> = mapOf(
        "Authorization" to "Bearer ${user.accessToken}",
        "clientid" to "YOUR_CLIENT_ID"
    )

    companion object {
        private const val TAG = "DiseasesAndDrugsViewModel"
        // Page number of this section, sent with requests and saved in TimeData.
        private const val TITLE_ID = 4
    }
}
