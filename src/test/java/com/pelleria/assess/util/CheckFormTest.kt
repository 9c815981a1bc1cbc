/*
 * Unit tests of CheckForm's validators. Each test checks isValid for accepted input and the exact
 * Chinese errorMessage for rejected input. Several cases sit on a limit so that a changed bound
 * shows up.
 */
package com.pelleria.assess.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CheckFormTest {
    @Test
    fun phoneTakesMobilesAndLandlinesOnly() {
        assertTrue(CheckForm.validatePhone("13812345678").isValid)
        assertTrue(CheckForm.validatePhone("010-12345678").isValid)
        // This number is 11 digits starting with 1, yet it is rejected, so the check is more than
        // a length and leading-digit test.
        assertFalse(CheckForm.validatePhone("12012345678").isValid)
        // A blank string counts as empty, not as a malformed number.
        assertEquals("手机号码不能为空", CheckForm.validatePhone(" ").errorMessage)
    }

    @Test
    fun idCardNeedsAValidChecksum() {
        // The final X is the check character, and it is accepted.
        assertTrue(CheckForm.validateIdCard("11010519491231002X").isValid)
        // This is the same number with a wrong final check digit, and it is rejected.
        assertEquals("请输入有效的身份证号码", CheckForm.validateIdCard("110105194912310021").errorMessage)
        assertEquals("身份证号不能为空", CheckForm.validateIdCard(null).errorMessage)
    }

    @Test
    fun nameIsChineseOrEnglish() {
        assertTrue(CheckForm.validateName("张三").isValid)
        assertTrue(CheckForm.validateName("Li Lei").isValid)
        // A single character is too short even when it is Chinese.
        assertFalse(CheckForm.validateName("张").isValid)
        assertFalse(CheckForm.validateName("张3").isValid)
    }

    @Test
    fun ageIsRequiredWholeAndInRange() {
        assertEquals("年龄不能为空", CheckForm.validateAge("").errorMessage)
        // Age must be a whole number, unlike height, where 175.5 passes.
        assertEquals("请输入有效的数字", CheckForm.validateAge("25.5").errorMessage)
        assertEquals("年龄不能为负数", CheckForm.validateAge("-1").errorMessage)
        assertEquals("请输入有效的年龄", CheckForm.validateAge("151").errorMessage)
        // 150 is the highest accepted age, and 151 is rejected.
        assertTrue(CheckForm.validateAge("150").isValid)
    }

    @Test
    fun heightAndWeightAreOptionalButBounded() {
        // An empty height is valid because height and weight are optional.
        assertTrue(CheckForm.validateHeight("").isValid)
        assertTrue(CheckForm.validateHeight("175.5").isValid)
        assertEquals("身高不能小于50厘米", CheckForm.validateHeight("49").errorMessage)
        assertEquals("身高不能大于250厘米", CheckForm.validateHeight("251").errorMessage)
        assertTrue(CheckForm.validateWeight(null).isValid)
        // The lower weight bound of 2 applies to decimals, so 1.5 fails.
        assertEquals("体重不能小于2公斤", CheckForm.validateWeight("1.5").errorMessage)
        assertEquals("体重不能大于300公斤", CheckForm.validateWeight("301").errorMessage)
        assertEquals("请输入有效的数字", CheckForm.validateWeight("abc").errorMessage)
    }

    @Test
    fun addressIsRequiredAndDetailed() {
        assertEquals("地址不能为空", CheckForm.validateAddress(null).errorMessage)
        // A three-character address is rejected and a five-character one is accepted, so the
        // minimum length lies between them.
        assertEquals("地址过短，请输入详细地址", CheckForm.validateAddress("北京市").errorMessage)
        assertTrue(CheckForm.validateAddress("北京市朝阳").isValid)
    }
}
