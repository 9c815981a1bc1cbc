/*
 * Turns the JSON string from the elder-detail Flow into form state. It parses the string into a
 * map, fills viewModel.formData, syncs that to the assess data, then builds idPhotoList and
 * emergencyContactList from the filled form fields. The order matters because the photo and
 * contact steps read formData only after mapDataToFormData has filled it. On completion it clears
 * loading, sets the form id and calls enabled() before onSuccess; any exception thrown in these
 * steps, including from onSuccess, ends loading and goes to onError instead.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import com.pelleria.assess.task
import com.google.gson.Gson
import kotlinx.coroutines.flow.FlowCollector
import java.lang.reflect.Type

/**
 * 收集获取老人信息详情的返回 Flow，并处理成功/失败。
 */
internal class ElderInfoDetailCollector(
    private val viewModel: ElderProfileEditViewModel,
    private val onSuccess: () -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        try {
            Log.d(viewModel.TAG, "responseData type: ${value is String}")

            // 解析老人信息
            val responseMap = Gson().fromJson(value, Map::class.java)
            Log.d(viewModel.TAG, "获取到老人信息: $responseMap")

            // 更新formData
            viewModel.mapDataToFormData(responseMap, viewModel.formData)
            Log.d(viewModel.TAG, "formData: ${viewModel.formData}")

            // 同步到AssessData
            viewModel.syncFormDataToAssessData()
            Log.d(viewModel.TAG, "数据已同步到AssessData")

            // idPhotos处理
            if (viewModel.formData.get("idPhotos").isNotEmpty()) {
                viewModel.idPhotoList = viewModel.formData.get("idPhotos").split(",")
                // Appends one empty entry after the split parts, so "a.jpg,b.jpg" becomes three
                // items, the last an empty string.
                viewModel.idPhotoList = viewModel.idPhotoList + ""
            }

            // 紧急联系人解析
            if (viewModel.formData.emergencyContact.isNotEmpty()) {
                try {
                    val type: Type = EmergencyContactsTypeToken().type

                    val contacts: List<ElderProfileEditViewModel.EmergencyContact> =
                        Gson().fromJson(viewModel.formData.emergencyContact, type)

                    // An empty parsed list keeps the existing contact list unchanged.
                    if (contacts.isNotEmpty()) {
                        viewModel.emergencyContactList = contacts
                    }
                } catch (e: Exception) {
                    // A contact parse failure is only logged; loading still completes and
                    // onSuccess still runs.
                    Log.e(viewModel.TAG, "解析紧急联系人信息失败: ${e.message}", e)
                }
            }

            viewModel.isEdit = false
            Log.d(viewModel.TAG, "老人信息加载完成")

            viewModel.isLoading = false
            viewModel.formData.id = task.elderId
            viewModel.enabled()
            onSuccess()

        } catch (e: Exception) {
            Log.e(viewModel.TAG, "处理老人信息时出错: ${e.message}", e)
            viewModel.isLoading = false
            onError("处理老人信息时出错: ${e.message}")
        }
    }
}
