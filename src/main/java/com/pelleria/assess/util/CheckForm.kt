/*
 * Checks raw form strings for phone, ID card, email, name, age, height, weight and address, and
 * each check returns a ValidationResult holding a pass flag and a message shown to the user. On
 * success the message stays empty. The methods share no state and build their regexes on every
 * call, so they can be called in any order. Null or blank input fails for required fields, but
 * height and weight accept it as valid.
 */
package com.pelleria.assess.util

import cn.hutool.core.util.IdcardUtil
import kotlin.text.Regex

/**
 * 表单验证工具类
 * 提供手机号、身份证号、邮箱、姓名等常用表单验证功能
 */
object CheckForm {
    
    // 验证结果数据类
    data class ValidationResult(
        val isValid: Boolean,
        val errorMessage: String = ""
    )
    
    /**
     * 验证手机号
     * 支持中国大陆手机号格式验证
     * 支持格式：
     * 1. 11位数字，以1开头（手机号）
     * 2. 区号-号码 格式（固话）
     */
    fun validatePhone(phone: String?): ValidationResult {
        if (phone.isNullOrBlank()) {
            return ValidationResult(false, "手机号码不能为空")
        }
        
        // 手机号正则：1开头，第二位为3-9，后面9位数字
        val phonePattern = Regex("^(13[0-9]|14[01456879]|15[0-35-9]|16[2567]|17[0-8]|18[0-9]|19[0-35-9])\\d{8}$")
        // 固话正则：支持区号-号码格式
        val landlinePattern = Regex("^(0\\d{2,3})-?(\\d{7,8})$")
        
        /**
         * The mobile pattern is tried first, then the landline one. A three-digit prefix plus 8
         * digits makes 11 in total, so "13812345678" passes. The landline hyphen is optional, so
         * both "010-12345678" and "01012345678" pass.
         */
        return when {
            phonePattern.matches(phone) -> ValidationResult(true)
            landlinePattern.matches(phone) -> ValidationResult(true)
            else -> ValidationResult(false, "请输入有效的电话号码格式:\n· 手机号: 11位数字，以1开头\n· 固话: 区号-号码，如010-12345678")
        }
    }
    
    /**
     * 验证身份证号
     * 使用hutool工具类进行验证
     */
    fun validateIdCard(idNumber: String?): ValidationResult {
        if (idNumber.isNullOrBlank()) {
            return ValidationResult(false, "身份证号不能为空")
        }
        
        // The whole check is handed to hutool. Any rejection gets the one generic message, with no
        // detail on why.
        return if (IdcardUtil.isValidCard(idNumber)) {
            ValidationResult(true)
        } else {
            ValidationResult(false, "请输入有效的身份证号码")
        }
    }
    
    /**
     * 验证邮箱
     * 支持标准格式：用户名@域名
     */
    fun validateEmail(email: String?): ValidationResult {
        if (email.isNullOrBlank()) {
            return ValidationResult(false, "邮箱不能为空")
        }
        
        // 邮箱正则：标准邮箱格式验证
        val emailPattern = Regex(
            "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$"
        )
        
        return if (emailPattern.matches(email)) {
            ValidationResult(true)
        } else {
            ValidationResult(false, "请输入有效的邮箱地址")
        }
    }
    
    /**
     * 验证姓名
     * 支持中文姓名（2-15个汉字）或英文姓名验证
     */
    fun validateName(name: String?): ValidationResult {
        if (name.isNullOrBlank()) {
            return ValidationResult(false, "姓名不能为空")
        }
        
        // 中文姓名正则：2-15个汉字
        val chineseNamePattern = Regex("^[\\u4e00-\\u9fa5]{2,15}$")
        // 英文姓名正则：以字母开头，支持英文字母、空格和点
        val englishNamePattern = Regex("^[a-zA-Z][a-zA-Z\\s\\.]{1,29}$")
        
        // The Chinese pattern is tried first. The English pattern allows 2 to 30 characters, since
        // it takes one leading letter plus 1 to 29 more, so "Li Lei" passes. A name that mixes Han
        // and Latin characters matches neither pattern.
        return when {
            chineseNamePattern.matches(name) -> ValidationResult(true)
            englishNamePattern.matches(name) -> ValidationResult(true)
            else -> ValidationResult(false, "请输入有效的姓名（2-15个汉字或英文字母）")
        }
    }
    
    /**
     * 验证年龄
     * 验证年龄范围在0-150之间
     */
    fun validateAge(age: String?): ValidationResult {
        if (age.isNullOrBlank()) {
            return ValidationResult(false, "年龄不能为空")
        }
        
        return try {
            // toInt rejects decimals such as "20.5" and values outside the Int range by throwing,
            // so they reach the catch below. Both 0 and 150 count as valid.
            val ageValue = age.toInt()
            when {
                ageValue < 0 -> ValidationResult(false, "年龄不能为负数")
                ageValue > 150 -> ValidationResult(false, "请输入有效的年龄")
                else -> ValidationResult(true)
            }
        } catch (e: NumberFormatException) {
            ValidationResult(false, "请输入有效的数字")
        }
    }
    
    /**
     * 验证身高
     * 验证身高范围（50-250cm）
     */
    fun validateHeight(height: String?): ValidationResult {
        if (height.isNullOrBlank()) {
            // A blank value passes because this field is optional.
            return ValidationResult(true) // 身高非必填
        }
        
        return try {
            // Decimals are accepted and both bounds are inclusive: "50" and "250" pass, while
            // "49.9" fails.
            val heightValue = height.toFloat()
            when {
                heightValue < 50 -> ValidationResult(false, "身高不能小于50厘米")
                heightValue > 250 -> ValidationResult(false, "身高不能大于250厘米")
                else -> ValidationResult(true)
            }
        } catch (e: NumberFormatException) {
            ValidationResult(false, "请输入有效的数字")
        }
    }
    
    /**
     * 验证体重
     * 验证体重范围（2-300公斤）
     */
    fun validateWeight(weight: String?): ValidationResult {
        if (weight.isNullOrBlank()) {
            // A blank value passes, as with height.
            return ValidationResult(true) // 体重非必填
        }
        
        return try {
            val weightValue = weight.toFloat()
            when {
                // Both bounds are inclusive, so 2 and 300 kilograms pass.
                weightValue < 2 -> ValidationResult(false, "体重不能小于2公斤")
                weightValue > 300 -> ValidationResult(false, "体重不能大于300公斤")
                else -> ValidationResult(true)
            }
        } catch (e: NumberFormatException) {
            ValidationResult(false, "请输入有效的数字")
        }
    }
    
    /**
     * 验证地址
     * 验证地址长度
     */
    fun validateAddress(address: String?): ValidationResult {
        if (address.isNullOrBlank()) {
            return ValidationResult(false, "地址不能为空")
        }
        
        return when {
            // Length counts UTF-16 characters, including any spaces around the text, so a
            // four-character address fails and a five-character one passes.
            address.length < 5 -> ValidationResult(false, "地址过短，请输入详细地址")
            else -> ValidationResult(true)
        }
    }
}
