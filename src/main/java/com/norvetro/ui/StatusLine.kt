package com.norvetro.ui

/**
 * Subtitle may be null for a title-only line; isError defaults to false.
 */
data class StatusLine(
    val title: String,
    val subtitle: String?,
    val isError: Boolean = false,
)
