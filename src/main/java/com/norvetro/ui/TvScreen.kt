package com.norvetro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvetro.shared.branding.BrandTheme
import com.norvetro.shared.subscription.SubscriptionState
import com.norvetro.shared.tunnel.TunnelState


// =================================================================
// Connection page
// =================================================================

@Composable
private fun ConnectionPane(
    theme: BrandTheme,
    state: TunnelState,
    subscription: SubscriptionState,
    actions: ScreenActions,
    modifier: Modifier,
) {
    // Remembered so the same requester survives recomposition and stays attached to the button.
    val requester = remember { FocusRequester() }
    val enabled = ctaEnabled(state, subscription)

    // Move focus to the connect control whenever it becomes enabled.
    LaunchedEffect(enabled) {
        // requestFocus throws if the requester is not yet attached to a focusable node;
        // runCatching drops that failure so the effect never crashes the screen. Keyed on enabled,
        // it reruns only when enablement flips, so focus moves once per false-to-true change.
        if (enabled) runCatching { requester.requestFocus() }
    }

    Pane(theme = theme, modifier = modifier) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The indicator is told about an in-progress subscription update separately from the
            // tunnel state.
            StateIndicator(theme, state, subscription is SubscriptionState.Updating, 110.dp)
            Spacer(Modifier.height(12.dp))
            StatusText(theme, state, subscription, titleSize = 26.sp, subtitleSize = 16.sp, maxSubtitleLines = 2)
            Spacer(Modifier.height(20.dp))
            // The connect / disconnect button.
            val ctaShape = RoundedCornerShape(16.dp)
            // Tracks focus locally because the scale, fill, border and text colour all depend on
            // it; the border shows on focus even while disabled.
            var focused by remember { mutableStateOf(false) }
            // Modifier order matters: scale and clip come before background so the fill follows
            // the rounded shape, and focusRequester sits before clickable so the requester targets
            // the focusable node clickable creates.
            Box(
                Modifier.fillMaxWidth().height(52.dp)
                    .onFocusChanged { focused = it.isFocused }
                    .scale(if (focused && enabled) 1.03f else 1f)
                    .clip(ctaShape)
                    .background(
                        when {
                            // Disabled wins over focus, so a focused but disabled button still
                            // shows the controls colour, and it is never scaled up.
                            !enabled -> theme.controls.toColor()
                            focused -> theme.primaryPressed.toColor()
                            else -> theme.primary.toColor()
                        }
                    )
                    .border(
                        2.dp,
                        if (focused) theme.primarySoft.toColor() else Color.Transparent,
                        ctaShape,
                    )
                    .focusRequester(requester)
                    .clickable(enabled = enabled, onClick = actions.onToggle),
                contentAlignment = Alignment.Center,
            ) {
                // The label only checks Connected, so every other tunnel state, including
                // transitional ones, shows the connect text.
                Text(
                    if (state is TunnelState.Connected) "Отключить" else "Подключить",
                    color = if (enabled) theme.primaryOn.toColor() else theme.textDisabled.toColor(),
                    fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
