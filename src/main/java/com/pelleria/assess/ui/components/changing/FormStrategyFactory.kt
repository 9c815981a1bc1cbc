/*
 * Picks the FormStrategy for a field type string and makes a new instance on each call.
 */
package com.pelleria.assess.ui.components.changing

object FormStrategyFactory {
    /**
     * 根据类型创建相应的表单策略
     * @param type 表单类型
     * @return 表单策略
     */
    fun createStrategy(type: String): FormStrategy {
        // Case is ignored, so "multipleChoice" matches "multiplechoice". Unknown types fall back
        // to InputStrategy, the same as "input".
        return when (type.lowercase()) {
            "text" -> TextStrategy()
            "select" -> SelectStrategy()
            "date" -> DateStrategy()
            "phone" -> PhoneStrategy()
            "multiplechoice" -> MultipleChoiceStrategy()
            "input" -> InputStrategy()
            else -> InputStrategy()
        }
    }
}
