/*
 * Passes edited text to the view model, setting selectIndex to this handler's index before calling
 * setContent.
 */
package com.pelleria.assess.ui.screen

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

/**
 * 身高（第3项）输入：设置索引并更新文本。
 */
class HeightChangeHandler(
    private val viewModel: ObjectInfoVIewModel,
    private val index: Int
) : (String) -> Unit {
    override fun invoke(content: String) {
        viewModel.selectIndex = index
        viewModel.setContent(content)
    }
}
