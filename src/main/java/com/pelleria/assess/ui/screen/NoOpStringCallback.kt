/*
 * A single shared (String) -> Unit callback that discards every value passed to it.
 */
package com.pelleria.assess.ui.screen

/**
 * 空操作回调实现。
 * 用于处理某些不需要响应内容变更的占位情况。
 */
object NoOpStringCallback : (String) -> Unit {
    override fun invoke(value: String) {
        // 逻辑为空
    }
}
