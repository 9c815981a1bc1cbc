package com.pelleria.assess.ui.screen

import androidx.compose.foundation.lazy.LazyListState

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

// Scrolls the list to the first item that still has no content.
class UserNameScroll(
    private val viewModel: ObjectInfoVIewModel,
    private val listState: LazyListState,
) {
    suspend operator fun invoke(){
        val index = viewModel.getBlankContentIndex()
        // A negative index means nothing is blank, so no scroll happens.
        if (index >= 0) {
            listState.animateScrollToItem(index)
        }
    }
}
