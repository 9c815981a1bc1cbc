@file:JvmName("LoginReqKt")

package com.pelleria.assess.entity

fun LoginReq.toMap(): Map<String, String> {
    val map = mutableMapOf(
        "mobilePhone" to mobilePhone,
        "userName" to userName,
        "address" to address,
        "type" to type
    )
    // Only the credential matching type is added, and an empty one is left out.
    if (type == "2" && faceCode.isNotEmpty()) {
        map["faceCode"] = faceCode
    } else if (type == "1" && password.isNotEmpty()) {
        map["password"] = password
    }
    return map
}
