/*
 * Holds a list of rows of type T together with an integer total.
 */
package com.pelleria.assess.entity

import java.io.Serializable

data class LimitResponse<T>(
    val rows: List<T>,
    val total: Int
) : Serializable
