/*
 * A disposable effect result that, when its effect is disposed, sets the given activity back to
 * portrait orientation and logs the change.
 */
package com.pelleria.assess.ui.screen

import android.app.Activity
import android.content.pm.ActivityInfo
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult

class OrientationRestoreEffect(private val activity: Activity) : DisposableEffectResult {
    override fun dispose() {
        // 页面离开时自动恢复竖屏
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        Log.d("SignatureScreen", "页面离开，恢复为竖屏模式")
    }
}
