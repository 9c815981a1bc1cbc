/*
 * Summary of one evaluation task: its code, status, reason, organisation, and optional times,
 * assessor and report link.
 */
package com.pelleria.assess.entity

import java.io.Serializable

/**
 * Being Serializable lets instances go through Java object serialization.
 */
data class TaskTotal(
    val taskId: String,
    val evalCode: String,
    val evalStatus: Int,
    val reasonCode: String,
    val reasonName: String,
    val expectTime: String?,
    val finishTime: String?,
    val orgName: String,
    val assessorName: String?,
    val reportUrl: String?,
) : Serializable
