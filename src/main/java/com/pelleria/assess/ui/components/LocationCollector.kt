/*
 * Builds a collector that writes each emitted area list into the shared states and clears the
 * loading flag afterwards.
 */
package com.pelleria.assess.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.pelleria.assess.entity.Area

import kotlinx.coroutines.flow.FlowCollector

fun locationCollector(
    isPrevious: Boolean,
    locationListState: MutableState<List<Area>>,
    areasJoinListState: MutableState<List<String>>,
    isLoadingState: MutableState<Boolean>,
): FlowCollector<List<Area>> {
    var locationList by locationListState
    var areasJoinList by areasJoinListState
    var isLoading by isLoadingState
    return object : FlowCollector<List<Area>> {
            override suspend fun emit(value: List<Area>) {
                // An empty emission keeps the current list on screen instead of blanking it.
                if (value.isNotEmpty()) {
                    locationList = value
                }
                if (isPrevious) {
                    // When stepping back, the last chosen name is dropped; an empty name list
                    // stays empty.
                    var mutableList = areasJoinList.toMutableList()
                    if (mutableList.size > 0) {
                        mutableList.removeLast()
                    }
                    areasJoinList = mutableList
                }
                // Loading is cleared on every emission, empty or not.
                isLoading = false
            }
        }
}
