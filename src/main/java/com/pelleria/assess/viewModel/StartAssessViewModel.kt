/*
 * Backs a screen that starts an assessment. On creation it loads the logged-in user from the local
 * DAO, then fetches the user list and the department tree in parallel, and clears isLoading only
 * once both finish. The Compose-observable fields hold the lists, the chosen department and
 * deputy, and the sheet and dialog flags that the UI reads and sets. Every request attaches
 * headers built from the stored user's access token, so that user must be loaded before any call.
 * searchDeputy debounces deputy lookups, and createTask posts the choices and hands the created
 * Task to a callback.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.assess.entity.Dept
import com.pelleria.assess.entity.Task
import com.pelleria.assess.entity.User
import com.pelleria.assess.network.getMsg
import com.pelleria.assess.service.UserDao
import com.pelleria.assess.util.MessageManager
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import rxhttp.toFlow
import rxhttp.wrapper.param.BaseRxHttp
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.parse.SmartParser
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

class StartAssessViewModel : ViewModel(), KoinComponent {

    /**
     * Private, so only init replaces it; its accessToken feeds getAuthHeaders and its userId
     * becomes the assessor in createTask.
     */
    private var user: User by mutableStateOf(User())
    private val userDao: UserDao by inject()

    var items by mutableStateOf(emptyList<User>())
    var depts by mutableStateOf(emptyList<Dept>())
    var userDeputy by mutableStateOf(User())
    /**
     * Starts with an empty label, which keeps isEnabled false until a department is picked.
     */
    var selectedDept by mutableStateOf(Dept(label = ""))
    var showBottomSheet by mutableStateOf(false)
    var isLoading by mutableStateOf(true) // 明确初始为 true
    var showDeptSheet by mutableStateOf(false)

    // 记录上次搜索开始的时间（防抖由 searchJob 完成，不再读取它）
    var lastSearchTime by mutableStateOf(0L)

    // 状态
    var searchDeputyQuery by mutableStateOf("")
    var searchDeputyResults by mutableStateOf(emptyList<User>())
    var showDeputySearchDialog by mutableStateOf(false)
    // 防抖：尚未开始的上一次搜索
    private var searchJob: Job? = null

    init {
        // Requests launch only after a logged-in user is found, because their headers read
        // user.accessToken.
        viewModelScope.launch {
            isLoading = true
            val loggedInUser = withContext(Dispatchers.IO) {
                userDao.findLoggedInUser()
            }
            if (loggedInUser != null) {
                // getUser and getDept launch as sibling jobs, so both run at once and joinAll
                // waits for both. Their catch operators swallow errors, so the jobs end normally
                // even when a request fails.
                user = loggedInUser
                // 启动请求，并等两个请求都结束
                joinAll(getUser(), getDept())
            } else {
                // With no user, no request runs and items and depts stay empty, yet isLoading
                // still goes false below.
                Log.w("Init", "未找到已登录用户")
            }
            // Both requests have finished (or failed) here, so the lists are loaded.
            isLoading = false
        }
    }

    fun getUser(): Job =
        viewModelScope.launch {
            val request = RxHttp.get("/system/appUser/usrapi/list")
            for ((key, value) in getAuthHeaders()) {
                request.addHeader(key, value)
            }
            request.addQuery("systemType", "aea")
                .setAssemblyEnabled(false)
                .toFlow(SmartParser.wrap<String>(String::class.java))
                .catch { e ->
                    viewModelScope.launch {
                        MessageManager.sendMessage(e.getMsg())
                    }
                    Log.e("Network", "请求失败", e)
                }
                .collect { response ->
                    Log.d("Network", "请求成功: $response")
                    // The body is read as a raw string and decoded here with Gson into
                    // ApiResponse, which takes the user list from rows.
                    val gson = Gson()
                    val responseData = gson.fromJson(response, ApiResponse::class.java)
                    // Any other code leaves items as they were, and no message is shown.
                    if (responseData.code == 200) {
                        items = responseData.rows
                        Log.d("Network", "手动解析成功: ${items.size} 条")
                    }
                }
        }

    @OptIn(ExperimentalStdlibApi::class)
    fun getDept(): Job =
        viewModelScope.launch {

            // Unlike getUser, the response is parsed straight into List<Dept> by RxHttp's wrapped
            // response parser; a failure sends a message and leaves depts unchanged.
            val request = RxHttp.get("/system/dept/usrapi/treeList")
            for ((key, value) in getAuthHeaders()) {
                request.addHeader(key, value)
            }
            request.addQuery("parentId", "1891658115632934914")
                .addQuery("systemType", "aea")
                .setAssemblyEnabled(false)
                .toFlow(BaseRxHttp.wrapResponseParser<List<Dept>>(typeOf<List<Dept>>().javaType))
                .catch { e ->
                    viewModelScope.launch {
                        MessageManager.sendMessage(e.getMsg())
                    }
                    Log.e("Network", "请求失败", e)
                }
                .collect { response ->
                    depts = response
                }

        }

    @OptIn(ExperimentalStdlibApi::class)
    fun createTask(onSuccess: (Task) -> Unit) {
        viewModelScope.launch {

            // Sends the selected department id, the logged-in user's id as assessor and the chosen
            // deputy's id; isEnabled reports whether a deputy and a department have been chosen.
            val request = RxHttp.postJson("/aea/taskTotal/usrapi/add")
            for ((key, value) in getAuthHeaders()) {
                request.addHeader(key, value)
            }
            request.add("orgId", selectedDept.id)
                .add("assessorId", user.userId)
                .add("assessorIdDeputy", userDeputy.userId)
                .toFlow(BaseRxHttp.wrapResponseParser<Task>(typeOf<Task>().javaType))
                .catch { e ->
                    viewModelScope.launch {
                        MessageManager.sendMessage(e.getMsg())
                    }
                }
                .collect {
                    // onSuccess runs for the parsed Task; on failure only a message is sent and
                    // onSuccess is not called.
                    onSuccess.invoke(it)
                }
        }
    }

    // 搜索副评估员
    fun searchDeputy() {
        // 防抖处理，避免频繁请求：500毫秒内再次调用时取消上一次，只搜索最后输入的内容
        searchJob?.cancel()
        // For example, typing three letters 200 ms apart cancels the first two jobs during their
        // delay, so only one request runs, 500 ms after the last letter.
        searchJob = viewModelScope.launch {
            delay(500)
            lastSearchTime = System.currentTimeMillis()

            // The query is read after the delay, so the latest text is searched; a blank query
            // clears the results without a request.
            if (searchDeputyQuery.isBlank()) {
                searchDeputyResults = emptyList()
                return@launch
            }


            val request = RxHttp.get("/system/appUser/usrapi/list")
            for ((key, value) in getAuthHeaders()) {
                request.addHeader(key, value)
            }
            request.addQuery("systemType", "aea")
                .addQuery("nickName", searchDeputyQuery)
                .setAssemblyEnabled(false)
                .toFlow(SmartParser.wrap<String>(String::class.java))
                .catch { e ->
                    viewModelScope.launch {
                        MessageManager.sendMessage("搜索失败: " + e.getMsg())
                    }
                    searchDeputyResults = emptyList()
                }
                .collect { response ->
                    val gson = Gson()
                    val responseData = gson.fromJson(response, ApiResponse::class.java)
                    // Gson can leave rows null when the field is absent despite its non-null type,
                    // so the elvis falls back to an empty list; a non-200 code also gives an empty
                    // list.
                    searchDeputyResults = (if (responseData.code == 200) responseData.rows else null) ?: emptyList()
                }
        }
    }

    /**
     * Resets the query and results but leaves searchJob running; a pending search then reads the
     * empty query and clears the results again.
     */
    fun clearSearch() {
        searchDeputyQuery = ""
        searchDeputyResults = emptyList()
    }

    fun isEnabled(): Boolean {
        // True only when both the deputy's nickName and the department label are non-empty.
        return !(userDeputy.nickName.isEmpty() || selectedDept.label.isEmpty())
    }

    /**
     * Built anew on each call, so a request picks up the token of whichever user is current at
     * that moment.
     */
    private fun getAuthHeaders(): Map<String, String> {
        return mapOf(
            "Authorization" to "Bearer ${user.accessToken}",
            "clientid" to "YOUR_CLIENT_ID"
        )
    }

    /**
     * Gson fills these by field name from the list endpoint's JSON; only code and rows are read
     * here.
     */
    data class ApiResponse(
        val code: Int,
        val msg: String,
        val rows: List<User>, // 注意是 "rows" 而不是 "users"
        val total: Int
    )
}
