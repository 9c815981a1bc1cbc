package com.pelleria.assess.entity

/**
 * Type defaults to "2", so faceCode is sent unless type is set to "1".
 */
data class LoginReq(
    val mobilePhone: String = "",
    val userName: String = "",
    val address: String = "",
    var faceCode: String = "",
    var password: String = "",
    //登录类型：1：密码登录 2：面容码登录
    val type: String = "2"
)
