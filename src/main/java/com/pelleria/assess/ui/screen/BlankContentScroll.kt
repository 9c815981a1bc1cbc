package com.pelleria.assess.ui.screen

import androidx.compose.foundation.lazy.LazyListState

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

// Scrolls the list to the first item that still has no content.
class BlankContentScroll(
    private val model: ObjectInfoVIewModel,
    private val state:LazyListState,
) {
    /**
     * A negative index means no item is blank, so the list stays where it is.
     */
    suspend operator fun invoke(){
        val index = model.getBlankContentIndex()
        if (index >= 0) {
            state.animateScrollToItem(index)
        }
    }
}
