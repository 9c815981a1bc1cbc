/*
 * Login request that toMap flattens into string fields for sending.
 */
package com.pelleria.assess.entity

data class LoginReq(
    val mobilePhone: String = "",
    val userName: String = "",
    val address: String = "",
    var faceCode: String = "",
    var password: String = "",
    //登录类型：1：密码登录 2：面容码登录
    val type: String = "2"
)

fun LoginReq.toMap(): Map<String, String> {
    val map = mutableMapOf(
        "mobilePhone" to mobilePhone,
        "userName" to userName,
        "address" to address,
        "type" to type
    )
    /**
     * Adds at most one credential: faceCode for type 2, password for type 1, none if it is empty
     * or the type is unknown.
     */
    if (type == "2" && faceCode.isNotEmpty()) {
        map["faceCode"] = faceCode
    } else if (type == "1" && password.isNotEmpty()) {
        map["password"] = password
    }
    return map
}
