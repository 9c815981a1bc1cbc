/*
 * Forwards each edit of this field to the view model, assigning selectIndex before setContent
 * receives the text.
 */
package com.pelleria.assess.ui.screen

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

/**
 * 公民身份号码（第7项）输入。
 */
class IdNumberChangeHandler(
    private val viewModel: ObjectInfoVIewModel,
    private val index: Int
) : (String) -> Unit {
    override fun invoke(content: String) {
        viewModel.selectIndex = index
        viewModel.setContent(content)
    }
}
