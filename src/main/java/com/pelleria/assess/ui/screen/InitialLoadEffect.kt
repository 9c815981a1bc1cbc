/*
 * Suspending loader that calls getData(true) only when the search text is empty, logging before
 * the call and the items after it.
 */
package com.pelleria.assess.ui.screen

import android.util.Log
import androidx.compose.runtime.MutableState
import com.pelleria.assess.viewModel.TodoEvaluatedListViewModel

suspend fun initialLoadEffect(
    viewModel: TodoEvaluatedListViewModel,
    searchQuery: MutableState<String>
) {
    // Any non-empty query skips the load entirely.
    if (searchQuery.value.isEmpty()) {
        Log.d("TodoEvaluatedListScreen", "开始加载初始数据")
        viewModel.getData(true)
        Log.d("TodoEvaluatedListScreen", "加载完成，items: ${viewModel.items}")
    }
}
