/*
 * Holds the elder basic-information form (title 2) as a list of AssessData, along with dialog
 * flags, elder search state and photo URLs. Items come from LoadCachedData via loadData or from
 * the getBaseInfo request, and elder details come from getSeniors or a name search.
 * setSearchResults remembers the elder, so when base data arrives later the data setter fills it
 * in again. onSelect and setContent change only the item at selectIndex and rebuild each child's
 * isSelect from content, which holds comma-separated ids for multiple choice. A valid ID number
 * entered at index 7 also fills the birthday and gender items. onNext saves locally, saves the
 * photos and then commits every item.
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
import cn.hutool.core.util.IdcardUtil
import com.pelleria.assess.entity.AssessData
import com.pelleria.assess.entity.Photos
import com.pelleria.assess.entity.PhotosKey
import com.pelleria.assess.entity.Seniors
import com.pelleria.assess.entity.TimeData
import com.pelleria.assess.task
import com.pelleria.assess.user
import com.pelleria.assess.util.AssessDataStorage
import com.pelleria.assess.util.CheckForm
import com.pelleria.assess.util.LocalStorage
import com.pelleria.assess.util.getCurrentDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import rxhttp.toFlow
import rxhttp.wrapper.param.BaseRxHttp
import rxhttp.wrapper.param.RxHttp

/**
 * 评估对象基本信息表（titleId 2）
 */
class ObjectInfoVIewModel : ViewModel() {
    val TAG = "ObjectInfoVIewModel"

    /**
     * Always replaced as a whole list, never mutated in place, so Compose sees every change.
     */
    var items: List<AssessData> by mutableStateOf(listOf())
    /**
     * 当前操作的条目序号，setContent / onSelect 修改这一项
     */
    var selectIndex by mutableIntStateOf(0)
    var isEnabled by mutableStateOf(false)
    /**
     * Set to true by onSelect, setContent and updatePhotoUrl. This class never resets it to false.
     */
    var isEdit by mutableStateOf(false)
    var reminderDialog by mutableStateOf(false)
    var inputDialog by mutableStateOf(false)
    var nameDialog by mutableStateOf(false)
    var idNumberDialog by mutableStateOf(false)
    var inputText by mutableStateOf("")

    /**
     * 老人是否从姓名搜索结果中选中；选中的老人不再弹出身份证号码确认框
     */
    var isSelect by mutableStateOf(false)
    /**
     * The setter is private, so outside code goes through setUserName and its isSelect rule.
     * setSearchResults writes the field directly.
     */
    var userName by mutableStateOf("")
        private set
    var userNameList: List<Seniors> by mutableStateOf(listOf())
    /**
     * While true, searchName returns without sending a request. Only setProgrammaticUpdate changes
     * it.
     */
    private var programmatic = false
    // 最近一次获取到的老人信息，基础数据晚于老人信息到达时再填入
    private var seniors: Seniors? = null

    // 正在上传的照片数量
    var loadingCount by mutableIntStateOf(0)
    /**
     * Replaced with a new copy on every change in updatePhotoUrl.
     */
    var photos by mutableStateOf(Photos())
    /**
     * 证件照片，末尾保留一个空位用于添加
     */
    var idPhotoList by mutableStateOf(listOf(""))

    var startTime by mutableStateOf("")

    /**
     * 服务器返回的基础数据，设置后写入 items，并填入已获取的老人信息
     */
    var data: List<AssessData>
        get() = items
        set(value) {
            // Each child's isSelect is recomputed from its parent's content. For example, a
            // multiple-choice item with content "a,c" marks children a and c. The stored elder is
            // then applied again, because setSearchResults only edits the items that exist at that
            // moment.
            items = value.map { item ->
                item.copy(children = item.children?.map { child ->
                    child.copy(isSelect = isChosen(item, child.id))
                })
            }
            seniors?.let { setSearchResults(it) }
        }

    /**
     * Rebuilt on every access, so each request uses the current user's token.
     */
    val authHeaders: Map<String, String>
        get() = mapOf(
            "Authorization" to "Bearer ${user.accessToken}",
            "clientid" to "YOUR_CLIENT_ID"
        )

    fun recordStartTime() {
        startTime = getCurrentDateTime()
    }

    fun recordEndTime(context: Context) {
        // Records section 2 with the stored start time. If recordStartTime was never called,
        // startTime is an empty string.
        LocalStorage.saveTimeData(context, TimeData(task.id, 2, startTime, getCurrentDateTime()))
    }

    /**
     * 加载数据，优先从本地缓存加载，如果没有则从服务器获取
     */
    fun loadData(context: Context) {
        viewModelScope.launch {
            LoadCachedData(context, this@ObjectInfoVIewModel)()
        }
    }

    /**
     * 从服务器获取基础数据
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun getData() {
        viewModelScope.launch {
            // Sends taskId and titleId 2 as JSON. The response type is built with typeOf, which is
            // why the ExperimentalStdlibApi opt-in is needed. Errors go to GetDataErrorHandler and
            // results go to GetDataCollector.
            RxHttp.postJson("/aea/taskBase/usrapi/getBaseInfo")
                .apply { authHeaders.forEach { (key, value) -> addHeader(key, value) } }
                .add("taskId", task.id)
                .add("titleId", 2)
                .toFlow(BaseRxHttp.wrapResponseParser<List<AssessData>>(typeOf<List<AssessData>>().javaType))
                .catch { GetDataErrorHandler(this@ObjectInfoVIewModel)(this, it) }
                .collect(GetDataCollector(this@ObjectInfoVIewModel))
        }
    }

    /**
     * 获取老人详细信息并填入表单
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun getSeniors(id: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            // The elder id is part of the path. onSuccess is passed to GetSeniorsCollector, and
            // failures go to GetSeniorsErrorHandler.
            RxHttp.get("/aea/elderInfo/usrapi/record/$id")
                .apply { authHeaders.forEach { (key, value) -> addHeader(key, value) } }
                .toFlow(BaseRxHttp.wrapResponseParser<Seniors>(typeOf<Seniors>().javaType))
                .catch { GetSeniorsErrorHandler(this@ObjectInfoVIewModel)(this, it) }
                .collect(GetSeniorsCollector(this@ObjectInfoVIewModel, onSuccess))
        }
    }

    /**
     * 按姓名搜索老人
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun searchName() {
        // 选中搜索结果时写入的姓名不再触发搜索
        if (programmatic || userName.isBlank()) return
        viewModelScope.launch {
            // Searches by the current userName. Results go to searchNameCollector and errors go to
            // searchNameErrorHandler.
            RxHttp.get("/aea/elderInfo/usrapi/search")
                .apply { authHeaders.forEach { (key, value) -> addHeader(key, value) } }
                .addQuery("name", userName)
                .toFlow(BaseRxHttp.wrapResponseParser<List<Seniors>>(typeOf<List<Seniors>>().javaType))
                .catch { searchNameErrorHandler(it) }
                .collect { searchNameCollector(it, this@ObjectInfoVIewModel) }
        }
    }

    fun setUserName(name: String, programmatic: Boolean = false) {
        // The parameter shadows the field of the same name. Typing by hand (the default, false)
        // clears isSelect, while passing true keeps it.
        userName = name
        // 手动输入的姓名不再对应已选中的老人
        if (!programmatic) isSelect = false
    }

    fun setProgrammaticUpdate(value: Boolean) {
        programmatic = value
    }

    /**
     * 按 mappingKey 把老人信息填入对应条目，老人信息中为空的字段保持原样
     */
    fun setSearchResults(value: Seniors) {
        // Stored first so that a later assignment to data can apply it again.
        seniors = value
        val fields = mapOf(
            "name" to value.name,
            "gender" to value.gender,
            "birthday" to value.birthday,
            "height" to value.height,
            "weight" to value.weight,
            "ethnic" to value.ethnic,
            "religiousBelief" to value.religiousBelief,
            "idCardNumber" to value.idCardNumber,
            "educationCode" to value.educationCode,
            "residencyCode" to value.residencyCode,
            "maritalCode" to value.maritalCode,
            "paymentWay" to value.paymentWay,
            "incomeBy" to value.incomeBy
        )
        // An item is left unchanged when its mappingKey is not in the map or the elder's value is
        // null or blank. For example, a null height keeps whatever the height item already holds.
        items = items.map { item ->
            val content = fields[item.mappingKey]
            if (content.isNullOrBlank()) {
                item
            } else {
                val filled = item.copy(content = content)
                // Children are recomputed against the filled content so that the selection matches
                // the new value.
                filled.copy(children = item.children?.map { it.copy(isSelect = isChosen(filled, it.id)) })
            }
        }
        // Written directly rather than through setUserName, so isSelect keeps its value.
        value.name?.let { userName = it }
        Log.d(TAG, "已填入老人信息: ${value.name}")
    }

    /**
     * 选择选项：多选题（type 为 multipleChoice）切换该选项，其余题目单选
     */
    fun onSelect(id: String) {
        isEdit = true
        items = items.mapIndexed { index, item ->
            if (index == selectIndex) {
                val content = if (isMultiple(item)) {
                    // Keeps only existing ids that belong to this item's children. For children a
                    // and b, content "a,,x" gives [a]. Selecting b then gives "a,b", and selecting
                    // a again gives "b".
                    val chosen = item.content?.split(",")?.filter { it.isNotBlank() && item.children?.any { c -> c.id == it } == true } ?: listOf()
                    (if (id in chosen) chosen - id else chosen + id).joinToString(",")
                } else {
                    // Single choice: content becomes the chosen id, and the isChosen pass below
                    // selects only that child.
                    id
                }
                val updated = item.copy(content = content, operationTime = getCurrentDateTime())
                updated.copy(children = item.children?.map { it.copy(isSelect = isChosen(updated, it.id)) })
            } else {
                item
            }
        }
    }

    /**
     * 设置当前条目的内容；jump 为 true 时内容来自“其他”输入框，不是选项 id，选项全部取消勾选
     */
    fun setContent(content: String, jump: Boolean = false) {
        isEdit = true
        items = items.mapIndexed { index, item ->
            if (index == selectIndex) {
                // With jump, all children are unselected because content is free text. Without
                // jump, the children stay as they were and are not recomputed.
                item.copy(
                    content = content,
                    children = if (jump) item.children?.map { it.copy(isSelect = false) } else item.children,
                    operationTime = getCurrentDateTime()
                )
            } else {
                item
            }
        }
        // 身份证号码合法时，依据身份证自动生成出生日期（第2项）和性别（第1项）
        if (selectIndex == 7 && CheckForm.validateIdCard(content).isValid) {
            val birth = IdcardUtil.getBirthByIdCard(content)
            // The substrings expect an eight-digit year-month-day string. For example, "19500312"
            // becomes "1950-03-12".
            val birthday = "${birth.substring(0, 4)}-${birth.substring(4, 6)}-${birth.substring(6, 8)}"
            // A result of 1 maps to the male title, and any other result maps to the female title.
            val gender = if (IdcardUtil.getGenderByIdCard(content) == 1) "男" else "女"
            items = items.mapIndexed { index, item ->
                when (index) {
                    2 -> item.copy(content = birthday, operationTime = getCurrentDateTime())
                    1 -> {
                        // Content becomes the id of the child whose title matches. If no title
                        // matches, the title text itself becomes the content, and a child is
                        // selected only if its id equals that text.
                        val genderId = item.children?.firstOrNull { it.title == gender }?.id ?: gender
                        item.copy(
                            content = genderId,
                            children = item.children?.map { it.copy(isSelect = it.id == genderId) },
                            operationTime = getCurrentDateTime()
                        )
                    }
                    else -> item
                }
            }
        }
    }

    /**
     * 第一个未填写的必填项序号，没有则返回 -1
     */
    suspend fun getBlankContentIndex(): Int {
        // 短暂延迟，确保数据更新完成
        delay(300)
        // Counts only required items whose content is null or blank. It returns -1 when none
        // remain and resolves after at least 300 ms.
        return items.indexOfFirst { it.required && it.content.isNullOrBlank() }
    }

    fun onNext(context: Context, onSuccess: () -> Unit) {
        viewModelScope.launch {
            // 保存数据到本地存储，返回时回显
            SaveObjectInfoToLocalStorage(context, this@ObjectInfoVIewModel).run()
            // Saved before the commit, so the photos stay local even if the commit fails.
            AssessDataStorage.savePhotoUrl(context, task.id, photos)

            // One row per item. These rows have no "id" field, unlike the rows built by
            // commitBaseAnswers.
            val postData = items.map { item ->
                mapOf(
                    "taskId" to task.id,
                    "titleId" to item.titleId,
                    "content" to item.content,
                    "operationTime" to item.operationTime,
                    "baseId" to item.baseId,
                    "scaleId" to item.scaleId,
                    "score" to item.score,
                    "title" to item.title
                )
            }
            // The local saves above happen whatever the commit result. onSuccess is handed to
            // OnNextCollector.
            RxHttp.postBody("/aea/taskBase/usrapi/commit")
                .apply { authHeaders.forEach { (key, value) -> addHeader(key, value) } }
                .setBody(postData)
                .toFlow(BaseRxHttp.wrapResponseParser<String>(String::class.java))
                .catch { OnNextErrorHandler(this@ObjectInfoVIewModel)(this, it) }
                .collect(OnNextCollector(this@ObjectInfoVIewModel, onSuccess))
        }
    }

    /**
     * 保存数据到本地存储
     */
    fun saveDataToLocalStorage(context: Context) {
        // 空列表不保存，loadData 会把空缓存当作没有缓存
        if (items.isNotEmpty()) {
            // Runs in viewModelScope, so the save is not awaited by the caller.
            viewModelScope.launch {
                SaveObjectInfoToLocalStorage(context, this@ObjectInfoVIewModel).run()
            }
        }
    }

    fun updatePhotoUrl(url: String, key: PhotosKey, context: Context? = null) {
        // 复制后整体赋值，photos 才会通知观察者
        val currentPhotos = photos.copy()
        when (key) {
            PhotosKey.idPhotos -> currentPhotos.idPhotos = url
            PhotosKey.recentPhoto -> currentPhotos.recentPhoto = url
            PhotosKey.servePhotos -> currentPhotos.servePhotos = url
        }
        photos = currentPhotos
        isEdit = true
        Log.d(TAG, "${key.name}设置照片URL: $url")
        // Without a context, or with a blank url, only memory is updated. For example, clearing a
        // photo with "" is not persisted.
        if (context != null && url.isNotBlank()) {
            AssessDataStorage.savePhotoUrl(context, task.id, photos)
        }
    }

    /**
     * 写入第 index 张证件照；写入末尾空位时再补一个空位
     */
    fun updateIdPhotoList(index: Int, url: String, context: Context) {
        // index must already be inside the list, or set throws. Starting from ["a", ""], updating
        // index 1 with "b" gives ["a", "b", ""] and idPhotos "a,b".
        val newList = idPhotoList.toMutableList()
        newList[index] = url
        if (index == newList.lastIndex) newList.add("")
        idPhotoList = newList
        updatePhotoUrl(idPhotoList.filter { it.isNotBlank() }.joinToString(","), PhotosKey.idPhotos, context)
        Log.d(TAG, "已更新证件照片列表: $idPhotoList")
    }

    /**
     * The type comparison ignores case.
     */
    private fun isMultiple(item: AssessData) = item.type.equals("multipleChoice", ignoreCase = true)

    // 多选题的内容是逗号分隔的选项 id
    private fun isChosen(item: AssessData, childId: String) =
        if (isMultiple(item)) childId in (item.content?.split(",") ?: listOf()) else childId == item.content
}
