/*
 * Pairs a read-only name with a task count and implements java.io.Serializable.
 */
package com.pelleria.assess.entity

import java.io.Serializable

data class RankItem(val name: String, val taskCount: Int): Serializable
