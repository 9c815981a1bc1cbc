package com.pelleria.assess.ui.components.changing

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelleria.assess.entity.AssessData
import com.pelleria.assess.util.CheckForm

/**
 * 表单组件策略接口
 * 负责创建各种类型的表单输入组件
 */
interface FormStrategy {
    /**
     * 创建表单组件
     * @param value 当前输入值
     * @param onValueChange 输入值变化回调
     * @param onClose 关闭回调（用于展开/收起操作）
     * @param validate 验证函数
     * @param modifier 组件修饰符
     * @param label 标签文本
     * @param placeholder 占位符文本
     * @param enabled 是否可用
     * @param readOnly 是否只读
     * @param isError 是否错误状态
     * @param isRequired 是否必填
     * @param options 选项列表（用于select和multipleChoice类型）
     */
    @Composable
    fun CreateFormComponent(
        value: String,
        onValueChange: (String) -> Unit,
        onClose: () -> Unit,
        validate: ((String) -> CheckForm.ValidationResult)?,
        modifier: Modifier,
        label: String?,
        placeholder: String?,
        enabled: Boolean,
        readOnly: Boolean,
        isError: Boolean,
        isRequired: Boolean,
        options: List<AssessData>
    )
}
