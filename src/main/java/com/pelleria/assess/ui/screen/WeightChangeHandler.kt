package com.pelleria.assess.ui.screen

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

/**
 * 体重（第4项）输入。
 */
class WeightChangeHandler(
    private val viewModel: ObjectInfoVIewModel,
    private val index: Int
) : (String) -> Unit {
    /**
     * Same order as HeightChangeHandler: the index is assigned before setContent is called with
     * the new content.
     */
    override fun invoke(content: String) {
        // Other field handlers share this view model, so every call points selectIndex back at
        // this field before writing.
        viewModel.selectIndex = index
        viewModel.setContent(content)
    }
}
