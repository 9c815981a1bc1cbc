/*
 * Bundles an elder's condition, score totals and a string map from title number to given score.
 */
package com.pelleria.assess.entity

import java.io.Serializable

data class TodoEvaluatedTaskDetail(
        //老人身体情况（部分不为空的项目）
        val elderInfo: ElderInfo,
        //老人评分
        val taskTotal: TaskTotal,
        //老人题号到评估员给出的分数
        val taskTitleStatus: Map<String,String>
):Serializable
