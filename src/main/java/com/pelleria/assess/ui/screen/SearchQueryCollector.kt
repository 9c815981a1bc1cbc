/*
 * Receives settled query text and resets the view model's search only when that text is empty;
 * non-empty values pass through without any call.
 */
package com.pelleria.assess.ui.screen

import android.util.Log
import com.pelleria.assess.viewModel.TodoEvaluatedListViewModel
import kotlinx.coroutines.flow.FlowCollector

class SearchQueryCollector(
    private val viewModel: TodoEvaluatedListViewModel
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        if (value.isEmpty()) {
            Log.d("TodoEvaluatedListScreen", "搜索框清空，自动重置搜索")
            viewModel.updateSearchQuery(value)
        }
    }
}
