/*
 * Collects a fetched health-info map, copies it into the view model's form data, then leaves edit
 * mode and clears the loading flag.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

internal class GetHealthInfoCollector(private val vm: HealthInfoViewModel) :
    FlowCollector<Map<String, Any>> {

    override suspend fun emit(value: Map<String, Any>) {
        Log.d("HealthInfoViewModel", "获取到健康信息: $value")
        vm.mapDataToFormData(value, vm.formData)
        vm.isEdit = false
        vm.isLoading = false
    }
}
