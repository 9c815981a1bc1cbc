package com.pelleria.assess.ui.screen

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

/**
 * Option 3 选择内容。
 */
class SelectOption3(
    private val viewModel: ObjectInfoVIewModel,
    private val index: Int
) : (String) -> Unit {
    /**
     * Index first, then content, so setContent observes the new selectIndex.
     */
    override fun invoke(content: String) {
        viewModel.selectIndex = index
        viewModel.setContent(content)
    }
}
