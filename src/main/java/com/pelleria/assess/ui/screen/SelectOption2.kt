package com.pelleria.assess.ui.screen

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

/**
 * Option 2 选择内容。
 */
class SelectOption2(
    private val viewModel: ObjectInfoVIewModel,
    private val index: Int
) : (String) -> Unit {
    /**
     * Same order as Option 1: the index is assigned before setContent is called with the new
     * content.
     */
    override fun invoke(content: String) {
        viewModel.selectIndex = index
        viewModel.setContent(content)
    }
}
