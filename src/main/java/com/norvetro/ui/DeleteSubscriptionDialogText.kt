/*
 * Holds the Russian title and warning text for the delete-subscription confirmation as composable
 * lambdas, each emitting a single Text.
 */
package com.norvetro.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DeleteSubscriptionDialogText {
  val deleteSubscriptionMessage: @Composable () -> Unit = {
    Text("Конфиги, список серверов и кэш подписки будут стёрты с устройства. Активное соединение будет разорвано.")
  }

  val deleteSubscriptionTitle: @Composable () -> Unit = {
    Text("Удалить подписку?")
  }
}
