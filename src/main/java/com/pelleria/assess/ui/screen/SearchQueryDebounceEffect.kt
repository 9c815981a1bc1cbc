/*
 * Turns the query state into a snapshot flow and waits for 1500 ms without change before handing
 * each value to SearchQueryCollector. Collection suspends until the calling coroutine is
 * cancelled.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.pelleria.assess.viewModel.TodoEvaluatedListViewModel
import kotlinx.coroutines.flow.debounce

suspend fun searchQueryDebounceEffect(
    searchQuery: MutableState<String>,
    viewModel: TodoEvaluatedListViewModel
) {
    snapshotFlow { searchQuery.value }
        .debounce(1500L)
        .collect(SearchQueryCollector(viewModel))
}
