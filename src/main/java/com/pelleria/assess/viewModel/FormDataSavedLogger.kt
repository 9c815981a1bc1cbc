/*
 * Writes one debug log entry under the view model's tag and changes no state.
 */
package com.pelleria.assess.viewModel

import android.util.Log

internal class FormDataSavedLogger() {
    public fun run() {
        Log.d("HealthInfoViewModel", "已保存FormData到本地存储")
    }
}
