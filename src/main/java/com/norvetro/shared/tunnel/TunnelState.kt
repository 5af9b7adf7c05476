/*
 * Models the tunnel lifecycle as a closed set of states; only Failed carries data, an error
 * message.
 */
package com.norvetro.shared.tunnel

sealed interface TunnelState {
    data object Disconnected : TunnelState
    data object Connecting : TunnelState
    data object Connected : TunnelState
    data object Disconnecting : TunnelState
    data class Failed(val message: String) : TunnelState
}
