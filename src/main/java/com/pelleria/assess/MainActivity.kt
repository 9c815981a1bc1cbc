package com.pelleria.assess

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.entity.Task
import com.pelleria.assess.entity.User

/**
 * Top-level mutable state shared across screens; every reader and writer sees the same instances
 * for the life of the process.
 */
const val TAG = "TAG"
var user : User = User()
var task : Task = Task()
/**
 * Starts with three empty entries, one slot per signature.
 */
var signatureList : List<String> = mutableListOf("", "", "")
var isNavAssessList: Boolean = false
var isShowNav: Boolean = false

fun Context.openAppSettings() {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", packageName, null)
    }
    startActivity(intent)
}

/**
 * Pushes only when the top screen is not already of type T, so tapping the same destination twice
 * adds no duplicate entry.
 */
inline fun <reified T : Screen> Navigator.navigate(screen: T) {
    if (lastItem !is T) {
        push(screen)
    }
}
