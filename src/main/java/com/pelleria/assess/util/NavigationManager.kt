/*
 * Keeps navigation state in one shared object. The selected item id lives in Compose state, so
 * readers recompose when it changes. The fixed ten-entry list sets the step order, and previous
 * and next items are found by the list position of the current id, not by id arithmetic. Access
 * checks read a status map that callers fill through updateAccessibleStatus before asking
 * isItemAccessible.
 */
package com.pelleria.assess.util

import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import com.pelleria.assess.R
import com.pelleria.assess.ui.components.NavItem

/**
 * 导航状态管理类，用于在应用各个部分间共享导航状态
 */
object NavigationManager {
    // 当前导航项ID
    private val currentNavItemIdState = mutableStateOf(1)
    
    // 当前导航项ID的访问方法
    var currentNavItemId: Int
        get() = currentNavItemIdState.value
        set(value) { currentNavItemIdState.value = value }
    
    // 设置当前导航项
    fun setCurrentNavItem(id: Int) {
        currentNavItemId = id
    }
    
    // 获取当前导航项
    fun getCurrentNavItem(): NavItem {
        // An id that is not in the list falls back to the first entry.
        return navItems.find { it.id == currentNavItemId } ?: navItems.first()
    }
    
    // 获取下一个导航项
    fun getNextNavItem(): NavItem? {
        // An unknown id gives index -1, so this returns the first item rather than null.
        val currentIndex = navItems.indexOfFirst { it.id == currentNavItemId }
        return if (currentIndex < navItems.size - 1) navItems[currentIndex + 1] else null
    }
    
    // 获取上一个导航项
    fun getPreviousNavItem(): NavItem? {
        val currentIndex = navItems.indexOfFirst { it.id == currentNavItemId }
        return if (currentIndex > 0) navItems[currentIndex - 1] else null
    }
    
    // 定义所有可用的导航项
    val navItems = listOf(
        NavItem(1, "评估信息表", R.drawable.ic_assess),
        NavItem(2, "评估对象基本信息表", R.drawable.ic_person),
        NavItem(3, "信息提供者与联系人信息表", R.drawable.ic_contact),
        NavItem(4, "疾病诊断和用药情况表", R.drawable.ic_medicine),
        NavItem(5, "健康相关问题", R.drawable.ic_health),
        NavItem(6, "自理能力评估表", R.drawable.ic_self_care),
        NavItem(7, "基础运动能力评估表", R.drawable.ic_athletic),
        NavItem(8, "精神状态评估表", R.drawable.ic_mental),
        NavItem(9, "感知觉与社会参与评估表", R.drawable.ic_perception),
        NavItem(10, "老年人能力评估报告", R.drawable.ic_report)
    )
    
    /**
     * Status values are kept as strings, so only an incoming 1 becomes "1" and unlocks an item.
     */
    private val accessibleStatusMap = mutableStateMapOf<Int,String>()


    // 判断指定导航项是否可访问
    fun isItemAccessible(id: Int): Boolean {
        Log.d("AssessNavigationHost_is", "检查导航项 $id 是否可访问，状态: ${accessibleStatusMap[id]}")
        if(id==1)
            return true
        if(accessibleStatusMap[id] == "1")
            return true
        // An item also opens once its predecessor is marked; with status {3: 1}, items 3 and 4 are
        // both accessible.
        if(id > 1 && accessibleStatusMap[id-1] == "1")
            return true
        return false
    }

    /**
     * Merges into the existing map, so keys absent from the argument keep their earlier value.
     */
    fun updateAccessibleStatus(statusMap: Map<Int, Int>) {
        for ((key, value) in statusMap) {
            accessibleStatusMap[key] = value.toString()
        }
    }
}
