/*
 * Holds Compose-observable state for an assessment info form and the photo URLs attached to it,
 * keyed by the current task's id. loadData fills items from the local cache, or from the server
 * through getData and setData when the cache is empty. onValueChange then edits the entry at
 * selectIndex, and onNext saves to the cache before posting every entry to the server. Photo
 * changes go from updateServerPhotoList into updatePhotoUrl, which keeps serverPhotoList and the
 * comma-joined servePhotos field of photos in step. Each change assigns a new list or object so
 * that observers recompose.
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
import com.pelleria.assess.entity.Photos
import com.pelleria.assess.entity.PhotosKey
import com.pelleria.assess.entity.TimeData
import com.pelleria.assess.network.msg
import com.pelleria.assess.task
import com.pelleria.assess.user
import com.pelleria.assess.util.AssessDataStorage
import com.pelleria.assess.util.LocalStorage
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.util.getCurrentDateTime
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import rxhttp.toFlow
import rxhttp.wrapper.param.BaseRxHttp
import rxhttp.wrapper.param.RxHttp

class AssessInfoViewModel : ViewModel() {
    /**
     * Each entry's content holds either its chosen child id or a date string; onValueChange
     * rewrites only the entry at selectIndex.
     */
    var items: List<AssessData> by mutableStateOf(listOf())
    /**
     * Index into items that onValueChange updates; nothing here checks it against items.size, so
     * an out-of-range value leaves every entry unchanged.
     */
    var selectIndex by mutableIntStateOf(0)
    var isEnabled by mutableStateOf(false)
    var isEdit by mutableStateOf(false)
    var reminderDialog by mutableStateOf(false)

    // 添加记录开始时间的变量
    var startTime by mutableStateOf("")
    /**
     * Starts with one empty slot; the last element is kept blank as the slot for adding the next
     * photo.
     */
    var serverPhotoList by mutableStateOf(listOf(""))

    var photos by mutableStateOf (
        Photos()
    )
    var isSavingImage by mutableStateOf(false)
    //记录开始时间
    fun recordStartTime() {
        startTime = getCurrentDateTime()
    }
    /**
     * 加载数据，优先从本地缓存加载，如果没有则从服务器获取
     */

    fun loadData(context: Context) {
        // Both cache reads run in this coroutine, so cached photos are applied before the items
        // branch is chosen.
        viewModelScope.launch {
            val cachedData = AssessDataStorage.getAssessInfo(context, task.id)
            val cachePhotos = AssessDataStorage.getPhotoUrl(context, task.id)
            if (cachePhotos != null) {
                // Cached photos replace the in-memory ones; when none are cached, photos and
                // serverPhotoList keep their current values.
                photos = cachePhotos
                // The split list gets an extra "" at the end as an empty slot for adding a photo.
                // For example, "a,b" becomes ["a","b",""], and a blank string becomes [""].
                serverPhotoList = cachePhotos.servePhotos.split(",").filter { it.isNotBlank() }
                val newList = serverPhotoList.toMutableList()
                newList.add("")
                serverPhotoList = newList
                Log.d("AssessInfoViewModel", "从缓存加载数据，cachePhotos =" + cachePhotos)
            }
            Log.d("AssessInfoViewModel", "cachedData = $cachedData")
            // An empty cached list falls through to the server fetch.
            if(cachedData.isNotEmpty()) {
                items = cachedData
                // 检查缓存数据是否有内容，如果有内容则设置为可编辑状态
                isEdit = items.any{ !it.content.isNullOrBlank() }
                // isEnabled is true only when every entry has content; with entry A filled and
                // entry B blank, isEdit is true and isEnabled is false.
                isEnabled = items.all { !it.content.isNullOrBlank() }
                Log.d("AssessInfoViewModel", "从缓存加载数据，条目数: ${cachedData.size}, isEdit: $isEdit")
            } else {
                // 如果本地没有数据，则从服务器获取
                getData()
                // getData launches its own coroutine, so this log runs before any server response
                // arrives.
                Log.d("AssessInfoViewModel", "从服务器获取数据")
            }
        }
    }
    /**
     * 从服务器获取数据
     */
    @OptIn(ExperimentalStdlibApi::class)
    private fun getData() {
        viewModelScope. launch{
            // Posts taskId with titleId 1; on success the first element of the returned list is
            // dropped before setData. On failure the error text goes to MessageManager and items
            // is left unchanged.
            RxHttp.postJson("/aea/taskBase/usrapi/getBaseInfo")
                .apply { getAuthHeaders().forEach { (key, value) -> addHeader(key, value) } }
                .add("taskId", task.id)
                .add("titleId", 1)
                .toFlow(BaseRxHttp.wrapResponseParser<List<AssessData>>(typeOf<List<AssessData>>().javaType))   //异步对象转换成Flow，
                .catch { e -> MessageManager.sendMessage(e.msg) } //异常捕获
                .collect {// 收集数据
                    // 记录数据获取时间
                    val currentTime = getCurrentDateTime()
                    println("Current Time: $currentTime")
                    // 创建一个新的列表，丢弃第一个元素
                    setData(it.drop(1)) }
        }
    }
    // 将数据设置到items
    private fun setData(data: List<AssessData>) {
        /*这里需要做的是需要确保children的选择状态正确显示*/
        items = data.map { item ->
            val currentTime = getCurrentDateTime()
            // Item 3 gets "4" and its child "4" is the checked one; every other item gets the date
            // part of the current time.
            println("Setting Operation Time: $currentTime for item ${item.id}")

            // 判断id是否为3
            if (item.id.toInt() == 3) {
                // 单独处理id为3的item
                item.copy(
                    id = item.id,
                    // children字段用于二级选择项
                    children = item.children?.map { childItem ->
                        childItem.copy(isSelect = childItem.id == "4")
                    },
                    content = "4", // 强制设置否认为默认值
                    operationTime = currentTime
                )
            } else {
                // 处理其他子项
                item.copy(
                    id = item.id,
                    // children字段用于二级选择项
                    children = item.children?.map { childItem ->
                        childItem.copy(isSelect = childItem.id == item.content)
                    },
                    content = currentTime.split(" ").firstOrNull() ?: "", // 取当前日期部分
                    operationTime = currentTime
                )
            }
        }
    }
    /**
     * 记录结束时间并保存
     */

    fun recordEndTime(context: Context) {
        // startTime is still "" unless recordStartTime ran first; the end time is taken at the
        // moment of this call.
        val timeData = TimeData(task.id, 1, startTime, getCurrentDateTime())
        LocalStorage.saveTimeData(context, timeData)
    }
    /**
     * Saves locally before the network call, so the cache holds the latest entries even if the
     * commit fails; onSuccess runs only when a commit response is parsed, not on error.
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun onNext(context: Context,onSuccess: () -> Unit) {
        viewModelScope.launch {
            // 保存数据到本地存储
            AssessDataStorage.saveAssessInfo(context, task.id, items)
            // Photos are cached only when servePhotos is non-blank, so idPhotos or recentPhoto set
            // while servePhotos is blank are not written here.
            if(!photos.servePhotos.isBlank()){
                AssessDataStorage.savePhotoUrl(context, task.id, photos)
            }
            Log.d("AssessInfoViewModel", "已保存评估信息表数据到本地存储")

            // Each entry becomes one map that carries the same taskId, and the whole list is sent
            // as the request body.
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

            RxHttp.postBody("/aea/taskBase/usrapi/commit")
                .apply { getAuthHeaders().forEach { (key, value) -> addHeader(key, value) } }
                .setBody(postData)
                .toFlow(BaseRxHttp.wrapResponseParser<String>(typeOf<String>().javaType))
                .catch { e -> MessageManager.sendMessage(e.msg) }
                .collect {
                    // The cache is left in place after a successful commit.
                    Log.d("AssessInfoViewModel", "保留评估信息表数据缓存，以便返回时回显")
                    onSuccess() }
        }
    }

    /**
     * 处理选择值变更事件
     */
    fun onValueChange(id: String) {
        // Set before the list is rebuilt, even if the chosen id equals the current content.
        isEdit = true
        // 创建一个新的列表，不直接修改的原有的items，因为items是响应式变量，直接修改无法引起重组
        val updatedItems = items.mapIndexed { index, item ->
           if(index == selectIndex){
               val currentTime = getCurrentDateTime()
               println("Changing Operation Time: $currentTime for item ${item.id}")
               // Marks only the child whose id equals the chosen id as selected and clears every
               // other child; a null children list stays null.
               item.copy(
                   children = item.children?.map { childItem ->
                       childItem.copy(isSelect = childItem.id == id)
                   },
                   content = id,
                   operationTime = currentTime)
           }else{
               item
           }
        }
        items = updatedItems
    }
    /**
     * Built on each call, so the token comes from user.accessToken as it stands at request time.
     */
    private fun getAuthHeaders(): Map<String, String> {
        return mapOf(
            "Authorization" to "Bearer ${user.accessToken}",
            "clientid" to "YOUR_CLIENT_ID"
        )
    }
    /**
     * 保存数据到本地存储
     */
    fun saveDataToLocalStorage(context: Context) {
        // An empty list skips both the item save and the photo save.
        if (items.isNotEmpty()) {
            viewModelScope.launch {
                AssessDataStorage.saveAssessInfo(context, task.id, items)
                if(!photos.servePhotos.isBlank()){
                    AssessDataStorage.savePhotoUrl(context, task.id, photos)
                }
                Log.d("AssessInfoViewModel", "已保存数据到本地存储，条目数: ${items.size}, isEdit: $isEdit, 照片: $photos")
            }
        }
    }
    fun updatePhotoUrl(url:String, key: PhotosKey, context: Context? = null){
        // The copy is a new Photos instance; the field is set on the copy, and assigning it back
        // to photos is what triggers recomposition.
        val currentPhotos = photos.copy()
        when (key){
            PhotosKey.idPhotos -> currentPhotos.idPhotos = url
            PhotosKey.recentPhoto -> currentPhotos.recentPhoto = url
            PhotosKey.servePhotos -> currentPhotos.servePhotos = url
        }
        photos = currentPhotos
        isEdit = true
        Log.d("AssessInfoViewModel", "${key.name}设置照片URL: $url")
        Log.d("AssessInfoViewModel", "保存到缓存 Photos = $photos")
        // 如果提供了上下文，则保存照片URL到本地存储
        if (context != null && url.isNotBlank()) {
            AssessDataStorage.savePhotoUrl(context, task.id, photos)
        }
    }
    fun updateServerPhotoList(index: Int, url: String, context: Context? = null){
        val newServerPhotoList = serverPhotoList.toMutableList()
        // index must be within the current list or the set throws; filling the last slot appends a
        // fresh empty slot.
        newServerPhotoList[index] = url
        if (index == newServerPhotoList.lastIndex) newServerPhotoList.add("")
        serverPhotoList = newServerPhotoList
        var photoStr = serverPhotoList.joinToString(",")
        //若存在末尾逗号，去掉
        if (photoStr.endsWith(",")) {
            // For example, ["a",""] with index 1 and url "b" becomes ["a","b",""], joins to "a,b,"
            // and is stored as "a,b". Only one trailing comma is removed.
            photoStr = photoStr.substring(0, photoStr.length - 1)
        }
        // The context passes straight through, so the cache is written only when the caller
        // supplies it.
        updatePhotoUrl(photoStr, PhotosKey.servePhotos, context)
        Log.d("AssessInfoViewModel", "已更新照片列表，照片列表: $serverPhotoList")
    }
}
