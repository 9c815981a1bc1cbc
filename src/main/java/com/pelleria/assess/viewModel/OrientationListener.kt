package com.pelleria.assess.viewModel

import android.content.Context
import android.hardware.SensorManager
import android.view.OrientationEventListener

class OrientationListener(context: Context, private val model: CameraViewModel) :
    OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {

    /**
     * Example: 100 maps to 90, 320 maps to 0.
     */
    override fun onOrientationChanged(orientation: Int) {

        // Snap the raw angle to the nearest quarter turn; anything else counts as 0
        val deviceOrientation = when (orientation) {

            in 45..134 -> 90
            in 135..224 -> 180
            in 225..314 -> 270
            else -> 0
        }

        // Called on every sensor update, even when the snapped value is unchanged.
        model.deviceOrientation = deviceOrientation
    }

}
