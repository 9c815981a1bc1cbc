/*
 * Collects nullable list indices and asks the view model to load more once an index comes near the
 * end of the loaded items and no load is under way.
 */
package com.pelleria.assess.ui.screen

import android.util.Log
import com.pelleria.assess.viewModel.TodoEvaluatedListViewModel
import kotlinx.coroutines.flow.FlowCollector

class LoadMoreCollector(
    private val viewModel: TodoEvaluatedListViewModel
) : FlowCollector<Int?> {

    override suspend fun emit(value: Int?) {
        if (shouldLoadMore(value, viewModel)) {
            Log.d("TodoEvaluatedListScreen", "触底加载更多数据")
            viewModel.loadMore()
        }
    }

    /**
     * With 20 items, an index of 18 or more passes; a null index, an empty list, either loading
     * flag or hasMoreData being false blocks it.
     */
    private fun shouldLoadMore(value: Int?, viewModel: TodoEvaluatedListViewModel): Boolean =
        value != null
            && viewModel.items.isNotEmpty()
            && value >= viewModel.items.size - 2
            && !viewModel.isLoading
            && !viewModel.isLoadingMore
            && viewModel.hasMoreData
}
