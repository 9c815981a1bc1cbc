/*
 * Decides once whether the screen has a small top cutout and caches the answer in a nullable
 * field. On Android 9 and later it first reads the display cutout and tests each bounding
 * rectangle's position and size. If that finds nothing, it falls back to matching manufacturer and
 * model strings. An exception yields false without being stored, so a later call runs detection
 * again.
 */
package com.pelleria.assess.util

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.view.WindowManager

/**
 * 缺口屏(水滴屏)检测工具类
 * 用于检测设备是否为水滴屏机型
 */
object NotchDetector {
    private const val TAG = "NotchDetector"
    
    // 缓存检测结果，避免重复检测
    private var hasWaterdropNotch: Boolean? = null
    
    /**
     * 检测设备是否为水滴屏
     *
     * @param context 上下文
     * @return 是否为水滴屏
     */
    fun hasWaterdropNotch(context: Context): Boolean {
        // 如果已经检测过，直接返回缓存结果
        hasWaterdropNotch?.let { return it }
        
        try {
            // 方法1: Android 9.0及以上使用官方API检测
            var isWaterdropNotch = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                detectNotchUsingOfficialApi(context)
            } else {
                false
            }
            
            // 方法2: 官方API未检测到时，按制造商和型号判断
            if (!isWaterdropNotch) {
                // The name-based check also runs on Android 9 and later whenever the cutout check
                // returned false, so it can turn a negative API result into true.
                isWaterdropNotch = detectNotchUsingManufacturerMethod()
            }
            Log.d(TAG, "设备检测结果: 是否水滴屏 = $isWaterdropNotch, 制造商: ${Build.MANUFACTURER}, 型号: ${Build.MODEL}")

            hasWaterdropNotch = isWaterdropNotch
            return isWaterdropNotch
        } catch (e: Exception) {
            Log.e(TAG, "检测水滴屏时发生异常", e)
            // 出现异常时默认返回false
            return false
        }
    }
    
    /**
     * 使用官方API检测屏幕缺口（Android 9.0+）
     */
    private fun detectNotchUsingOfficialApi(context: Context): Boolean {
        try {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // On Android 11 and later the cutout comes from the current window metrics. Earlier
            // versions need an Activity's decor view insets, so any other context gives null and
            // therefore false.
            val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                windowManager.currentWindowMetrics.windowInsets.displayCutout
            } else {
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay
                val rootView = (context as? Activity)?.window?.decorView
                rootView?.rootWindowInsets?.displayCutout
            }
            
            // 检查是否存在屏幕缺口
            if (display == null) {
                Log.d(TAG, "官方API检测: 无屏幕缺口")
                return false
            }
            
            val boundingRects = display.boundingRects
            if (boundingRects.isEmpty()) {
                Log.d(TAG, "官方API检测: 有缺口但无边界矩形")
                return false
            }
            
            // 分析缺口形状，水滴屏和刘海屏有不同特征
            return analyzeNotchShape(boundingRects)
        } catch (e: Exception) {
            Log.e(TAG, "使用官方API检测屏幕缺口时发生异常", e)
            return false
        }
    }
    
    /**
     * 分析缺口形状判断是否为水滴屏
     * 水滴屏特征：位于屏幕上方中央，通常是一个小圆形或椭圆形区域
     * 刘海屏特征：通常较宽，占据屏幕上方中央较大区域
     */
    private fun analyzeNotchShape(boundingRects: List<Rect>): Boolean {
        // 分析边界矩形的位置和尺寸来判断缺口类型
        for (rect in boundingRects) {
            Log.d(TAG, "缺口区域: $rect")
            
            // 水滴屏特征：位于顶部区域且尺寸相对较小
            if (rect.top == 0 && rect.width() < 300 && rect.height() < 200) {
                Log.d(TAG, "检测到水滴屏特征")
                return true
            }
        }
        
        // Also reached when every cutout rectangle is off the top edge or too large.
        return false
    }
    
    /**
     * 针对特定制造商的检测方法（适用于Android 9.0以下或特殊情况）
     */
    private fun detectNotchUsingManufacturerMethod(): Boolean {
        // Lower-casing makes the manufacturer match case-insensitive; makers that are not listed
        // return false.
        return when (Build.MANUFACTURER.lowercase()) {
            "huawei", "honor" -> {
                // 华为/荣耀水滴屏检测
                val model = Build.MODEL.lowercase()
                // These are plain substring tests, so any model whose lower-cased name contains
                // one of these fragments matches.
                val result = model.contains("p30") || model.contains("p40") || model.contains("mate")
                        || model.contains("nova") || model.contains("y9")
                Log.d(TAG, "华为设备检测: 型号=${Build.MODEL}, 是否水滴屏=$result")
                result
            }
            "xiaomi", "redmi" -> {
                // 小米/红米水滴屏检测
                val model = Build.MODEL.lowercase()
                val result = model.contains("note") || model.contains("k20") || model.contains("k30")
                        || model.contains("poco") || model.contains("redmi") || model.contains("mi 9")
                Log.d(TAG, "小米设备检测: 型号=${Build.MODEL}, 是否水滴屏=$result")
                result
            }
            "oppo", "realme" -> {
                // OPPO/Realme水滴屏检测
                true
            }
            "vivo" -> {
                // Vivo水滴屏检测
                true
            }
            else -> {
                // 其他制造商默认返回false
                false
            }
        }
    }
}
