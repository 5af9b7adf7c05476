package com.norvetro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.norvetro.shared.branding.BrandTheme
import com.norvetro.shared.subscription.SubscriptionState
import com.norvetro.shared.tunnel.TunnelState

@Composable
fun TvScreen(
    visuals: BrandVisuals,
    brandName: String,
    siteUrl: String,
    state: TunnelState,
    subscription: SubscriptionState,
    selectedRemarks: String?,
    nowUnixSeconds: Long,
    actions: ScreenActions,
    showSplash: Boolean = true,
) {
    val theme = visuals.theme
    BrandMaterialTheme(theme) {
        Box(Modifier.fillMaxSize()) {
            // The splash or a plain background fill is drawn first so the content composed after
            // it in the Box sits on top.
            if (showSplash) {
                SplashBackdrop(visuals.splash, brandName, theme, Modifier.fillMaxSize())
            } else {
                Box(Modifier.fillMaxSize().background(toColor(theme.background)))
            }
            tvScreenContent(
                visuals = visuals,
                theme = theme,
                showSplash = showSplash,
                brandName = brandName,
                subscription = subscription,
                actions = actions,
                nowUnixSeconds = nowUnixSeconds,
                state = state,
                selectedRemarks = selectedRemarks,
                siteUrl = siteUrl,
            )
        }
    }
}

@Composable
private fun Pane(
    theme: BrandTheme,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // Clip precedes background so the 92%-opaque surface stays inside the rounded corners, letting
    // the splash or background show through slightly.
    Box(
        modifier
            .clip(paneShape)
            .background(toColor(theme.surface).copy(alpha = 0.92f))
            .border(1.dp, toColor(theme.border), paneShape)
            .padding(28.dp),
        content = { content() },
    )
}

@Composable
internal fun Modifier.tvFocusHighlight(
    theme: BrandTheme,
    shape: Shape,
    idleBackground: Color,
    enabled: Boolean = true,
    focusedBackground: Color = toColor(theme.controlsElevated),
): Modifier {
    // Local state updated by onFocusChanged; it starts false, so nothing is highlighted until the
    // first focus event arrives.
    var focused by remember { mutableStateOf(false) }
    // The border color follows focus even when enabled is false; enabled only gates the scale-up.
    val borderColor = if (focused) toColor(theme.primary) else toColor(theme.borderSubtle)
    // Order matters: onFocusChanged sits before scale so it sees focus, and clip comes before
    // background so the fill keeps the rounded shape.
    return this
        .onFocusChanged { focused = it.isFocused }
        .scale(if (focused && enabled) 1.03f else 1.0f)
        .clip(shape)
        .background(if (focused) focusedBackground else idleBackground)
        .border(if (focused) 2.dp else 1.dp, borderColor, shape)
}

/**
 * Shared by clip and border so both trace the same 24dp corners.
 */
private val paneShape = RoundedCornerShape(24.dp)
