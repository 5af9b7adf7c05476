/*
 * Groups a screen's user-action callbacks; the three URL and site callbacks are optional and
 * default to null.
 */
package com.norvetro.ui

data class ScreenActions(
    val onToggle: () -> Unit,
    val onServerSelected: (String) -> Unit,
    val onDeleteSubscription: () -> Unit,
    val onOpenSite: (() -> Unit)? = null,
    val onOpenUrl: ((String) -> Unit)? = null,
    val onSubmitSubscriptionUrl: ((String) -> Boolean)? = null,
)
