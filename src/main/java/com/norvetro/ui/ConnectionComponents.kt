package com.norvetro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvetro.shared.branding.BrandTheme
import com.norvetro.shared.subscription.SubscriptionInfo
import com.norvetro.shared.subscription.SubscriptionState
import com.norvetro.shared.tunnel.TunnelState

import kotlinx.coroutines.delay

/** How long the splash is held before it fades out. */
private const val SPLASH_HOLD_MS = 1_000L

/** Splash fade-out duration. */
private const val SPLASH_DISSOLVE_MS = 400

/** Duration of the state-colour transitions. */
private const val COLOR_TRANSITION_MS = 400

/** Drive the whole Material3 palette from the active [BrandTheme]. */
@Composable
fun BrandMaterialTheme(theme: BrandTheme, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = theme.primary.toColor(),
            onPrimary = theme.primaryOn.toColor(),
            background = theme.background.toColor(),
            surface = theme.surface.toColor(),
            onSurface = theme.textTitle.toColor(),
            onSurfaceVariant = theme.textBody.toColor(),
            error = theme.stateError.toColor(),
            outline = theme.border.toColor(),
        ),
        content = content,
    )
}

/** Full-bleed screen backdrop — the brand's photo cropped to fill, over its background colour. */
@Composable
fun BrandBackdrop(visuals: BrandVisuals, modifier: Modifier = Modifier) {
    Box(
        modifier
            .fillMaxSize()
            .background(visuals.theme.background.toColor()),
        contentAlignment = Alignment.TopStart,
    ) {
        // Without a backdrop photo, only the background colour fills the screen.
        visuals.backdrop?.let { photo ->
            Image(
                bitmap = photo,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** The brand header: the logo scaled to [height], or the brand name as a wordmark. */
@Composable
fun BrandHeader(
    visuals: BrandVisuals,
    brandName: String,
    height: Dp,
    modifier: Modifier = Modifier,
) {
    val logo = visuals.logo
    if (logo != null) {
        Image(
            bitmap = logo,
            contentDescription = brandName,
            modifier = modifier
                .height(height)
                .aspectRatio(logo.width.toFloat() / logo.height.toFloat()),
        )
    } else {
        Text(
            text = brandName.uppercase(),
            modifier = modifier,
            color = visuals.theme.primary.toColor(),
            fontSize = ((height.value * 0.7f).sp),
            fontWeight = FontWeight.Bold,
            letterSpacing = 5.sp,
        )
    }
}

/**
 * The launch moment: the brand backdrop with the launch logo (or the regular logo) held ~1s,
 * then faded out. Shows nothing when the brand has neither a launch logo nor a logo.
 */
@Composable
fun BrandSplash(visuals: BrandVisuals, logoWidthFraction: Float = 0.8f) {
    val logo = visuals.launchLogo ?: visuals.logo
    // With no launch logo and no logo, the splash starts hidden and the effect below never hides
    // it, so nothing is ever shown.
    var visible by remember { mutableStateOf(logo != null) }
    // The effect is keyed on Unit, so the hold-then-hide runs once each time the splash enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        if (visible) {
            delay(SPLASH_HOLD_MS)
            // Setting this to false starts the fadeOut exit. Once that finishes,
            // AnimatedVisibility drops the content.
            visible = false
        }
    }
    AnimatedVisibility(
        visible = visible,
        exit = fadeOut(animationSpec = tween(SPLASH_DISSOLVE_MS)),
    ) {
        Box(Modifier.fillMaxSize()) {
            BrandBackdrop(visuals)
            logo?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth(logoWidthFraction),
                    contentScale = ContentScale.FillWidth,
                )
            }
        }
    }
}

/**
 * The big state orb: a core disc with a soft glowing halo, wrapped in a ring. The ring spins
 * while [TunnelState.Connecting]/[TunnelState.Disconnecting] (or while [subscriptionUpdating]
 * with the tunnel disconnected) and sits static otherwise; every element eases between the
 * palette's state colours.
 */
@Composable
fun StateIndicator(
    theme: BrandTheme,
    state: TunnelState,
    subscriptionUpdating: Boolean,
    size: Dp = 96.dp,
) {
    // A subscription update only drives the orb while the tunnel is down.
    val updating = state is TunnelState.Disconnected && subscriptionUpdating
    val spinning = state is TunnelState.Connecting || state is TunnelState.Disconnecting || updating
    val target = when {
        // The update check comes first, so while the tunnel is down a subscription update shows
        // the connecting colour ahead of the other state colours.
        updating -> theme.stateConnecting
        state is TunnelState.Connected -> theme.stateConnected
        state is TunnelState.Connecting -> theme.stateConnecting
        state is TunnelState.Disconnecting -> theme.stateConnecting
        state is TunnelState.Failed -> theme.stateError
        else -> theme.stateDisconnected
    }.toColor()
    // The orb is dimmed only when the tunnel is Disconnected with no subscription update running.
    // Failed, Connected and the transitional states all count as active.
    val active = state !is TunnelState.Disconnected || updating
    val core by animateColorAsState(
        targetValue = target.copy(alpha = if (active) 1f else 0.55f),
        animationSpec = tween(COLOR_TRANSITION_MS),
        label = "coreColor",
    )
    // A spinning arc is drawn at the target colour's full alpha. A static ring is drawn at 0.9
    // alpha when active and 0.35 when idle.
    val ring by animateColorAsState(
        targetValue = if (spinning) target else target.copy(
            alpha = if (active) 0.9f else 0.35f,
        ),
        animationSpec = tween(COLOR_TRANSITION_MS),
        label = "ringColor",
    )
    // When inactive, the glow eases to a fully transparent copy of the target rather than being
    // removed. This lets the halo fade out smoothly over COLOR_TRANSITION_MS.
    val glow by animateColorAsState(
        targetValue = if (active) target.copy(alpha = 0.3f) else target.copy(alpha = 0f),
        animationSpec = tween(COLOR_TRANSITION_MS),
        label = "glowColor",
    )

    // The angle advances all the time, but it is read only in the spinning branch. When the orb
    // stops spinning, the ring simply switches to a full static circle.
    val spin = rememberInfiniteTransition(label = "spin")
    val sweep by spin.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1800, easing = LinearEasing)),
        label = "spinAngle",
    )

    Canvas(modifier = Modifier.size(size)) {
        // `this.size` is the canvas's own pixel size. Taking half of its smaller side keeps every
        // circle inside the box even if the canvas is not square.
        val radius = this.size.minDimension / 2f
        drawCircle(
            brush = Brush.radialGradient(listOf(glow, glow.copy(alpha = 0f))),
            radius = radius,
        )
        drawCircle(color = core, radius = radius * 0.36f)
        // The Dp parameter `size` is used here, not the canvas `this.size`, so the stroke follows
        // the requested size: at the 96dp default it is 3dp wide.
        val ringStroke = Stroke(width = size.toPx() / 32f)
        val arcRadius = radius * 0.62f
        if (spinning) {
            // The arc is rotated about the canvas centre. A 110° arc makes one full turn every
            // 1800ms at a constant speed.
            withTransform({ rotate(sweep, pivot = center) }) {
                drawArc(
                    color = ring,
                    startAngle = 0f,
                    sweepAngle = 110f,
                    useCenter = false,
                    topLeft = Offset(center.x - arcRadius, center.y - arcRadius),
                    size = Size(arcRadius * 2, arcRadius * 2),
                    style = ringStroke,
                )
            }
        } else {
            drawCircle(color = ring, radius = arcRadius, style = ringStroke)
        }
    }
}

/** A status headline: title, optional subtitle, and whether the subtitle reports an error. */
data class StatusLine(
    val title: String,
    val subtitle: String?,
    val isError: Boolean = false,
)

/** Status precedence: tunnel failure > tunnel state > subscription state > ready hint. */
fun statusLine(state: TunnelState, subscription: SubscriptionState): StatusLine = when {
    /**
     * A failure outranks everything else, including any subscription state, and its message is
     * shown as an error subtitle.
     */
    state is TunnelState.Failed -> StatusLine("ОШИБКА", state.message, isError = true)
    state is TunnelState.Connected -> StatusLine("ПОДКЛЮЧЕНО", "Соединение защищено")
    state is TunnelState.Connecting -> StatusLine("ПОДКЛЮЧЕНИЕ…", null)
    state is TunnelState.Disconnecting -> StatusLine("ОТКЛЮЧЕНИЕ…", null)
    /**
     * Subscription states are checked only when the tunnel is neither Failed, Connected nor in
     * transition.
     */
    subscription is SubscriptionState.None ->
        StatusLine("НЕ ПОДКЛЮЧЕНО", "Добавьте подписку по ссылке с сайта")
    subscription is SubscriptionState.NotLoaded ->
        StatusLine("НЕ ПОДКЛЮЧЕНО", "Подписка добавлена, серверы ещё не загружены")
    /**
     * During an update the title alone is shown, and the fixed subtitle slot stays empty.
     */
    subscription is SubscriptionState.Updating -> StatusLine("ДОБАВЛЯЕМ ПОДПИСКУ…", null)
    subscription is SubscriptionState.Error ->
        StatusLine("НЕ ПОДКЛЮЧЕНО", subscription.message, isError = true)
    else -> StatusLine("НЕ ПОДКЛЮЧЕНО", "Выберите сервер и подключитесь")
}

/** The status headline: the status line plus a subtitle, centered. */
@Composable
fun StatusText(
    theme: BrandTheme,
    state: TunnelState,
    subscription: SubscriptionState,
    titleSize: TextUnit = 18.sp,
    subtitleSize: TextUnit = 13.sp,
    /** Number of lines reserved for the subtitle slot below the title. */
    subtitleLines: Int = 1,
) {
    val line = statusLine(state, subscription)
    val subtitleColor = if (line.isError) theme.stateError.toColor() else theme.textBody.toColor()
    Text(
        text = line.title,
        color = theme.textTitle.toColor(),
        fontSize = titleSize,
        fontWeight = FontWeight.Bold,
        letterSpacing = 2.sp,
        textAlign = TextAlign.Center,
    )
    // Error subtitles are not placed in the fixed slot, so they are shown in full with no line
    // limit and may push the layout down.
    if (line.isError) {
        line.subtitle?.let {
            Text(
                text = it,
                modifier = Modifier.padding(top = 6.dp),
                color = subtitleColor,
                fontSize = subtitleSize,
                textAlign = TextAlign.Center,
            )
        }
    } else {
        // Fixed-height subtitle slot so the layout doesn't shift as the subtitle changes;
        // longer copy is cut off with an ellipsis after [subtitleLines] lines.
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .height((subtitleSize.value * 1.4f * subtitleLines).dp),
            contentAlignment = Alignment.Center,
        ) {
            line.subtitle?.let {
                Text(
                    text = it,
                    color = subtitleColor,
                    fontSize = subtitleSize,
                    lineHeight = (subtitleSize.value * 1.4f).sp,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                    maxLines = subtitleLines,
                )
            }
        }
    }
}

/**
 * A connected tunnel always keeps the button enabled so it can be disconnected, whatever the
 * subscription state. Connecting needs a Ready subscription.
 */
fun ctaEnabled(state: TunnelState, subscription: SubscriptionState): Boolean = when {
    // Both transitional states disable the button, so a toggle cannot be sent while a connect or
    // disconnect is in flight.
    state is TunnelState.Connecting || state is TunnelState.Disconnecting -> false
    state is TunnelState.Connected -> true
    else -> subscription is SubscriptionState.Ready
}

/**
 * The connect CTA: full width, 14dp corners, disabled while transitioning or while there is
 * no ready subscription to connect with.
 */
@Composable
fun CtaButton(
    theme: BrandTheme,
    state: TunnelState,
    subscription: SubscriptionState,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 52.dp,
    fontSize: TextUnit = 16.sp,
) {
    val enabled = ctaEnabled(state, subscription)
    val shape = RoundedCornerShape(14.dp)
    Button(
        onClick = onToggle,
        enabled = enabled,
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = theme.primary.toColor(),
            contentColor = theme.primaryOn.toColor(),
            disabledContainerColor = theme.controls.toColor(),
            disabledContentColor = theme.textDisabled.toColor(),
        ),
    ) {
        // The label depends only on Connected. Every other state, including Failed, offers
        // "Подключить".
        Text(
            text = if (state is TunnelState.Connected) "Отключить" else "Подключить",
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Add-subscription button: a bordered full-width row with a centered title. */
@Composable
fun AddSubscriptionButton(
    theme: BrandTheme,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "Добавить подписку",
) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(theme.controls.toColor())
            .border(1.dp, theme.borderSubtle.toColor(), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = theme.primary.toColor(),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** The link the renew action should open, or null when the subscription doesn't need renewal. */
fun renewUrl(subscription: SubscriptionState, siteUrl: String, nowUnixSeconds: Long): String? {
    // Only Ready and Error states carry info. With no info, there is no renew link.
    val info = subscription.infoOrNull() ?: return null
    // The renewal check runs before the URL is built, so a subscription that needs no renewal
    // never yields a link.
    if (!info.needsRenewal(nowUnixSeconds)) return null
    return info.renewUrl(siteUrl)
}

/**
 * An Error state still exposes its last known info, so stats and renewal remain available after a
 * failed refresh.
 */
fun SubscriptionState.infoOrNull(): SubscriptionInfo? = when (this) {
    is SubscriptionState.Ready -> info
    is SubscriptionState.Error -> info
    else -> null
}

/**
 * The subscription's stats lines, each paired with whether it is shown as an error: days left
 * (or "Подписка истекла"), then traffic — "X из Y" for limited bundles, "X · безлимит" for
 * unlimited ones. The traffic line appears only when usage is reported.
 */
fun subscriptionInfoLines(info: SubscriptionInfo, nowUnixSeconds: Long): List<Pair<String, Boolean>> {
    val lines = mutableListOf<Pair<String, Boolean>>()
    info.daysLeft(nowUnixSeconds)?.let { days ->
        val until = info.expireUnixSeconds?.let { UiText.formatDate(it) }
        // A result of zero days is reported as expired and flagged as an error. A null result adds
        // no days line at all.
        if (days == 0L) {
            lines += "Подписка истекла" to true
        } else {
            lines += "Осталось дней: $days · до $until" to false
        }
    }
    // With no reported usage there is no traffic line. For a limited bundle, a missing total also
    // drops the line.
    info.usedBytes?.let { used ->
        if (info.isUnlimitedTraffic) {
            lines += "Трафик: ${UiText.formatBytes(used)} · безлимит" to false
        } else {
            info.totalBytes?.let { total ->
                lines += "Трафик: ${UiText.formatBytes(used)} из ${UiText.formatBytes(total)}" to false
            }
        }
    }
    // The list may be empty, with the days line always coming before the traffic line when both
    // are present.
    return lines
}

/** The subscription stats as a centered column; nothing when there is no info to show. */
@Composable
fun SubscriptionInfoBlock(
    theme: BrandTheme,
    subscription: SubscriptionState,
    nowUnixSeconds: Long,
    fontSize: TextUnit = 12.sp,
) {
    val info = subscription.infoOrNull() ?: return
    val lines = subscriptionInfoLines(info, nowUnixSeconds)
    // An empty list renders nothing, so no empty Column is left to take up space.
    if (lines.isEmpty()) return
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The boolean picks the error colour. Only the "Подписка истекла" line currently sets it.
        lines.forEach { (text, expired) ->
            Text(
                text = text,
                modifier = Modifier.padding(top = 4.dp),
                color = if (expired) theme.stateError.toColor() else theme.textBody.toColor(),
                fontSize = fontSize,
            )
        }
    }
}

/** "Удалить подписку" text button; asks for confirmation before calling [onDelete]. */
@Composable
fun DeleteSubscriptionButton(
    theme: BrandTheme,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 13.sp,
) {
    // This flag is local to the button, so each button instance controls its own confirmation
    // dialog.
    var showConfirm by remember { mutableStateOf(false) }
    TextButton(
        onClick = { showConfirm = true },
        modifier = modifier,
    ) {
        Text(
            text = "Удалить подписку",
            color = theme.stateError.toColor().copy(alpha = 0.85f),
            fontSize = fontSize,
        )
    }
    if (showConfirm) {
        DeleteSubscriptionDialog(
            theme = theme,
            onConfirm = { showConfirm = false; onDelete() },
            onDismiss = { showConfirm = false },
        )
    }
}

/** Confirmation dialog for deleting the subscription; the confirm action uses the error colour. */
@Composable
fun DeleteSubscriptionDialog(
    theme: BrandTheme,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = DeleteSubscriptionDialogText.deleteSubscriptionTitle,
        text = DeleteSubscriptionDialogText.deleteSubscriptionMessage,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("Удалить", color = theme.stateError.toColor())
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Отмена", color = theme.textBody.toColor())
            }
        },
        containerColor = theme.surface.toColor(),
        titleContentColor = theme.textTitle.toColor(),
        textContentColor = theme.textBody.toColor(),
    )
}

/** The server selector is locked while the tunnel is connecting or disconnecting. */
fun selectorLocked(state: TunnelState): Boolean = state is TunnelState.Connecting ||
    state is TunnelState.Disconnecting

/** A round state indicator dot. */
@Composable
fun Dot(color: Color, size: Dp = 10.dp) {
    // Half the smaller side keeps the dot round and inside its box.
    Canvas(Modifier.size(size)) { drawCircle(color = color, radius = this.size.minDimension / 2f) }
}
