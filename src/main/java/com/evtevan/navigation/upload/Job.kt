/*
 * Holds one queued upload: a type name and its payload string.
 */
package com.evtevan.navigation.upload

data class Job(
        val id: Int?,

        val type: String,

        val data: String)
