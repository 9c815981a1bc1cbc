/*
 * Pairs a group title with its list of TitleStatus items.
 */
package com.pelleria.assess.entity

data class AssessGroup(
    val title: String,
    val item: List<TitleStatus>
)
