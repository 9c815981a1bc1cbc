/*
 * Describes one evaluation task in an assessor's list, with elder details, status and any stop
 * reason.
 */
package com.pelleria.assess.entity

import java.io.Serializable

/**
 * Open so subclasses can extend it, and Serializable so it can be serialized; only the ids, reason
 * fields and evalStatus are mutable, and isPrimaryAssessor defaults to -1, not the commented
 * primary value 1.
 */
open class TodoEvaluatedTask(
        //评估主键id
        var id: String = "",
        //评估码
        var evalCode: String = "",
        //中止评估代码
        var reasonCode: String = "",
        //中止评估原因
        var reasonName: String = "",
        //评估状态代码
        var evalStatus: Int = 0,
        //评估状态名称
        val evalStatusName: String = "",
        //老人姓名
        val elderName: String = "",
        //老人身份证号码
        val idCardNumber: String = "",
        //老人地址
        val residenceAddressDetail: String = "",
        //期望服务时间
        val expectTime: String = "",
        //创建评估时间
        val createTime: String = "",
        /**
         * (主评估员=1 )
         */
        val isPrimaryAssessor: Int = -1

): Serializable
