/*
 * A composable title lambda reading health-related questions, exposed by @JvmField as a static
 * field.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@JvmField
val HealthProblemScreenTitle: @Composable () -> Unit =
        {
            Text(
                text = "健康相关问题",
            )
        }
