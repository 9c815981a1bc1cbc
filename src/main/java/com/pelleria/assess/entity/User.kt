package com.pelleria.assess.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

// 用户信息实体类，用于存储用户的基本信息
@Entity
data class User(
    // 用户ID
    @PrimaryKey var userId:String= "",
    // 部门ID
    val deptId:String? = null,
    // 角色ID
    val roleId: Int? = null,
    // 系统类型
    val systemType: String? = null,
    // 租户ID
    val tenantId: String? = null,
    // 用户名
    val userName:String = "",
    // 昵称
    var nickName: String = "",
    // 手机号
    var phoneNumber:String = "",
    // 用户类型
    val userType: String? = null,
    // 性别
    val sex: String = "0",
    // 访问令牌
    var accessToken: String = "",
    // 刷新令牌
    var refreshToken: String = "",
    // 头像
    var avatar: String? = null,
    // 状态
    val status:String = "0",
    // 人脸识别码
    var faceCode: String = "",
    // 是否已登录
    var isLoggedIn: Boolean = false,
) {

}
