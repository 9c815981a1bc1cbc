/*
 * Back icon drawn from the ic_left drawable, with a null content description, so screen readers
 * treat it as decorative and skip it.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.pelleria.assess.R

internal val DiseasesAndDrugsBackIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_left),
        contentDescription = null
    )
}
