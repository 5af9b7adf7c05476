/*
 * Click callback that passes the captured server's remarks string to the selection callback.
 */
package com.norvetro.ui

import com.norvetro.shared.subscription.SubscriptionServer

internal class ServerClickAction(private val onServerSelected: (String) -> Unit, private val server: SubscriptionServer) : () -> Unit {
    override fun invoke() {
        onServerSelected(server.remarks)
    }
}
