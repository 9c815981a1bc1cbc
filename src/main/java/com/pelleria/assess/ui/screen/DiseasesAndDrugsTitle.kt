/*
 * Title text for the disease diagnosis and medication table, with theme default styling.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DiseasesAndDrugsTitle: @Composable () -> Unit = {
    Text(text = "疾病诊断和用药情况表")
}
