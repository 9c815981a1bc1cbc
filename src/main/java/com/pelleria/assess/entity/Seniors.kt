package com.pelleria.assess.entity

/**
 * 老人实体类。
 */
data class Seniors(
    val id: String? = null,  // 老人唯一ID
    val name: String? = null,  // 老人姓名
    val gender: String? = null,  // 性别
    val idCardNumber: String? = null,  // 身份证号
    val birthday: String? = null,  // 出生日期
    val height: String? = null,  // 身高
    val weight: String? = null,  // 体重
    val maritalCode: String? = null,  // 婚姻状况
    val ethnic: String? = null,  // 民族
    val incomeBy: String? = null,  // 收入来源
    val paymentWay: String? = null,  // 支付方式
    val educationCode: String? = null,  // 教育程度
    val residencyCode: String? = null,  // 常住类别
    val religiousBelief: String? = null  // 宗教信仰
)
