package com.norvetro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvetro.shared.branding.BrandTheme
import com.norvetro.shared.subscription.SubscriptionState
import com.norvetro.shared.tunnel.TunnelState

@Composable
fun TvScreen(
    visuals: BrandVisuals?,
    theme: BrandTheme,
    showSplash: Boolean,
    brandName: String,
    subscription: SubscriptionState,
    actions: ScreenActions,
    nowUnixSeconds: Long,
    state: TunnelState,
    selectedRemarks: String?,
    siteUrl: String,
) {
    Box(Modifier.fillMaxSize()) {
        BrandBackdrop(visuals = visuals)
        // A gradient from transparent to the theme background at 55% alpha darkens the lower part
        // of the backdrop behind the text.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            theme.background.toColor().copy(alpha = 0.55f),
                        ),
                    ),
                ),
        )
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 48.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BrandHeader(visuals = visuals, brandName = brandName, size = 36.dp)
                // The weighted spacer pushes the subscription column to the right edge of the
                // header row.
                Spacer(Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.End) {
                    // Info lines appear only when the subscription has info; a line flagged
                    // expired uses the error colour.
                    subscription.infoOrNull()?.let { info ->
                        subscriptionInfoLines(info, nowUnixSeconds).forEach { (text, expired) ->
                            Text(
                                text = text,
                                color = if (expired) theme.stateError.toColor() else theme.textBody.toColor(),
                                fontSize = 15.sp,
                            )
                        }
                    }
                    // The delete control is shown for every subscription state except None.
                    if (subscription != SubscriptionState.None) {
                        TvDeleteSubscription(theme, actions.onDeleteSubscription)
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The two panes split the row width 0.45 to 0.55 by weight, with 32 dp between
                // them.
                ConnectionPane(
                    theme = theme,
                    state = state,
                    subscription = subscription,
                    actions = actions,
                    modifier = Modifier
                        .weight(0.45f)
                        .fillMaxHeight(),
                )
                // Only a Ready subscription has servers to list; every other state gets the
                // add-subscription pane in the same 0.55 share.
                if (subscription is SubscriptionState.Ready) {
                    ServerListPane(
                        theme = theme,
                        servers = subscription.servers,
                        selectedRemarks = selectedRemarks,
                        selectorLockedFlag = selectorLocked(state),
                        onServerSelected = actions.onServerSelected,
                        modifier = Modifier
                            .weight(0.55f)
                            .fillMaxHeight(),
                    )
                } else {
                    AddSubscriptionPane(
                        theme = theme,
                        siteUrl = siteUrl,
                        subscription = subscription,
                        onSubmit = actions.onSubmitSubscriptionUrl,
                        modifier = Modifier
                            .weight(0.55f)
                            .fillMaxHeight(),
                    )
                }
            }
        }
        // The splash is drawn last inside the Box, so it sits over the whole screen at 0.4 opacity
        // instead of replacing it.
        if (showSplash) {
            BrandSplash(visuals = visuals, opacity = 0.4f)
        }
    }
}

// Hides the confirmation prompt, then runs the delete action.
private fun deleteConfirmed(onDeleteSubscription: () -> Unit, confirm: MutableState<Boolean>) {
    // The prompt is hidden before the delete runs, so it is already closed when the subscription
    // state changes.
    setDeleteConfirmVisible(confirm, false)
    onDeleteSubscription()
}

// Submits the entered URL; a rejected URL marks the input invalid, an accepted one clears it.
private fun submitSubscriptionUrl(
    onSubmitSubscriptionUrl: (String) -> Boolean,
    urlText: MutableState<String>,
    submitFailed: MutableState<Boolean>,
) {
    // A submit that returns false marks the input invalid; true clears the flag, so the invalid
    // state always reflects the latest attempt.
    setAddSubscriptionInvalid(submitFailed, !onSubmitSubscriptionUrl(addSubscriptionValue(urlText)))
    // The text is emptied only after an accepted submit, so a rejected URL stays in the field to
    // be corrected.
    if (!addSubscriptionInvalid(submitFailed)) {
        setAddSubscriptionValue(urlText, "")
    }
}
