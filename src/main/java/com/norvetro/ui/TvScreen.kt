/*
 * Builds a remote-driven TV screen in Compose from tunnel state, subscription state and brand
 * visuals, and sends every user action out through the ScreenActions callbacks. TvScreen lays a
 * backdrop under tvScreenContent. That content shows a header row, then a connection pane on the
 * left. On the right it shows a server list when the subscription is Ready, and a pane for adding
 * a subscription link in every other state. Focus is managed for D-pad use. tvFocusHighlight and
 * the connect button track focus to scale and recolor themselves. The connect button takes focus
 * each time it becomes enabled, and the link field takes focus while there is no subscription.
 * Screen-local state (typed text, invalid flag, delete-confirmation visibility) lives in
 * remembered MutableState, and the small helpers at the end read and write such states for the two
 * top-level action functions.
 */
package com.norvetro.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvetro.shared.branding.BrandTheme
import com.norvetro.shared.subscription.SubscriptionServer
import com.norvetro.shared.subscription.SubscriptionState
import com.norvetro.shared.tunnel.TunnelState
import kotlinx.coroutines.delay

/**
 * Stacks two layers in one full-size Box: first a backdrop, then tvScreenContent. showSplash picks
 * the backdrop and is also passed down, so the same flag decides whether BrandSplash is drawn over
 * everything.
 */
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
            // With the splash, the backdrop is the cropped image over the theme background;
            // without it, only the plain background color fills the screen.
            if (showSplash) {
                SplashBackdrop(visuals.backdrop, brandName, theme, Modifier.fillMaxSize())
            } else {
                Box(Modifier.fillMaxSize().background(theme.background.toColor()))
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

/**
 * Shared card container for the panes. Clipping comes before the background so the fill gets the
 * rounded corners. The border uses the same paneShape so the outline matches the clip. Padding
 * comes last so content sits 28dp inside the border. The surface alpha of 0.92 lets the backdrop
 * show through slightly.
 */
@Composable
private fun Pane(
    theme: BrandTheme,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    Box(
        modifier
            .clip(paneShape)
            .background(theme.surface.toColor().copy(alpha = 0.92f))
            .border(1.dp, theme.border.toColor(), paneShape)
            .padding(28.dp),
        content = { content() },
    )
}

/**
 * Focus styling for remote-focused controls. It must be called during composition because it
 * remembers its own focus flag, and each call site keeps a separate flag. onFocusChanged is placed
 * first so it reports the focus of the focusable that callers chain after it, usually clickable.
 * Scaling needs both focus and enabled. Background and border follow focus alone. For example, a
 * focused, enabled control grows to 1.03 with a 2dp primary border, while an unfocused one keeps a
 * 1dp borderSubtle border and idleBackground.
 */
@Composable
internal fun Modifier.tvFocusHighlight(
    theme: BrandTheme,
    shape: Shape,
    idleBackground: Color,
    enabled: Boolean = true,
    focusedBackground: Color = theme.controlsElevated.toColor(),
): Modifier {
    var focused by remember { mutableStateOf(false) }
    val borderColor = if (focused) theme.primary.toColor() else theme.borderSubtle.toColor()
    return this
        .onFocusChanged { focused = it.isFocused }
        .scale(if (focused && enabled) 1.03f else 1.0f)
        .clip(shape)
        .background(if (focused) focusedBackground else idleBackground)
        .border(if (focused) 2.dp else 1.dp, borderColor, shape)
}

/**
 * Kept as one value so Pane's clip and border use identical corners.
 */
private val paneShape = RoundedCornerShape(24.dp)

/**
 * Draws layers in order: brand backdrop, gradient scrim, the header and pane column, and finally
 * the splash, so later layers cover earlier ones.
 */
@Composable
private fun tvScreenContent(
    visuals: BrandVisuals,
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
        // Vertical scrim from transparent at the top to the theme background at 0.55 alpha at the
        // bottom, shading the lower part of the backdrop.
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
                BrandHeader(visuals = visuals, brandName = brandName, height = 36.dp)
                // The weighted spacer takes all free width, pushing the subscription column
                // against the right edge.
                Spacer(Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.End) {
                    // Draws nothing when infoOrNull returns null. Otherwise each line from
                    // subscriptionInfoLines is drawn, in the error color when its flag is set and
                    // in body color when not.
                    subscription.infoOrNull()?.let { info ->
                        subscriptionInfoLines(info, nowUnixSeconds).forEach { (text, expired) ->
                            Text(
                                text = text,
                                color = if (expired) theme.stateError.toColor() else theme.textBody.toColor(),
                                fontSize = 15.sp,
                            )
                        }
                    }
                    // The delete control appears for every subscription state except None,
                    // including Updating.
                    if (subscription != SubscriptionState.None) {
                        TvDeleteSubscription(theme, actions.onDeleteSubscription)
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            // weight(1f) gives this row all the height left after the header and the 20dp spacer.
            // The 0.45/0.55 child weights split the width left after the 32dp gap. For example,
            // 1000dp of free width gives 450dp for connection and 550dp for the right pane.
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ConnectionPane(
                    theme = theme,
                    state = state,
                    subscription = subscription,
                    actions = actions,
                    modifier = Modifier
                        .weight(0.45f)
                        .fillMaxHeight(),
                )
                // The is-check smart-casts subscription so servers can be read. None, Updating and
                // any other non-Ready state fall to AddSubscriptionPane.
                if (subscription is SubscriptionState.Ready) {
                    // While selectorLocked(state) is true, every row is disabled and the subtitle
                    // switches to its in-progress text.
                    ServerListPane(
                        theme = theme,
                        servers = subscription.servers,
                        selectedRemarks = selectedRemarks,
                        locked = selectorLocked(state),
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
        // The splash is drawn last inside the Box, so it covers the whole screen while it is shown,
        // its logo at 0.4 of the screen's width.
        if (showSplash) {
            BrandSplash(visuals = visuals, logoWidthFraction = 0.4f)
        }
    }
}

// Hides the confirmation prompt, then runs the delete action.
private fun deleteConfirmed(onDeleteSubscription: () -> Unit, confirm: MutableState<Boolean>) {
    // The prompt is hidden before the delete action runs, so it is already closed even if
    // onDeleteSubscription throws.
    setDeleteConfirmVisible(confirm, false)
    onDeleteSubscription()
}

// Submits the entered URL; a rejected URL marks the input invalid, an accepted one clears it.
private fun submitSubscriptionUrl(
    onSubmitSubscriptionUrl: (String) -> Boolean,
    urlText: MutableState<String>,
    submitFailed: MutableState<Boolean>,
) {
    // Stores the inverse of the callback's result as the invalid flag, then reads it back. A
    // callback returning true gives invalid false and empties the text. Returning false gives
    // invalid true and keeps the text for editing.
    setAddSubscriptionInvalid(submitFailed, !onSubmitSubscriptionUrl(addSubscriptionValue(urlText)))
    if (!addSubscriptionInvalid(submitFailed)) {
        setAddSubscriptionValue(urlText, "")
    }
}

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
    // One requester is shared by the LaunchedEffect and the button's focusRequester modifier, so
    // focus requests reach the button.
    val requester = remember { FocusRequester() }
    // ctaEnabled decides clickability, colors, scaling and when focus is pulled to the button.
    val enabled = ctaEnabled(state, subscription)

    // Move focus to the connect control whenever it becomes enabled.
    LaunchedEffect(enabled) {
        // The effect restarts only when enabled changes. Focus therefore moves on the first
        // composition if enabled, and on each change from false to true. runCatching keeps a
        // failed request, such as one made before the requester is attached, from crashing the
        // composition.
        if (enabled) runCatching { requester.requestFocus() }
    }

    Pane(theme = theme, modifier = modifier) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Passes whether the subscription is Updating so the indicator can reflect a server
            // refresh as well as the tunnel state.
            StateIndicator(theme, state, subscription is SubscriptionState.Updating, 110.dp)
            Spacer(Modifier.height(12.dp))
            StatusText(theme, state, subscription, titleSize = 26.sp, subtitleSize = 16.sp, subtitleLines = 2)
            Spacer(Modifier.height(20.dp))
            // The connect / disconnect button.
            val ctaShape = RoundedCornerShape(16.dp)
            // The button keeps its own focus flag instead of using tvFocusHighlight because its
            // colors depend on enabled and use the primary palette.
            var focused by remember { mutableStateOf(false) }
            Box(
                Modifier.fillMaxWidth().height(52.dp)
                    .onFocusChanged { focused = it.isFocused }
                    .scale(if (focused && enabled) 1.03f else 1f)
                    .clip(ctaShape)
                    .background(
                        when {
                            // Disabled wins over focused, so a disabled button keeps the controls
                            // color even while focused.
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
                // Shows the disconnect label only in TunnelState.Connected. Every other state,
                // including transitional ones, shows the connect label.
                Text(
                    if (state is TunnelState.Connected) "Отключить" else "Подключить",
                    color = if (enabled) theme.primaryOn.toColor() else theme.textDisabled.toColor(),
                    fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Lists the subscription's servers and marks one as selected; each click sends that server's
 * remarks to onServerSelected.
 */
@Composable
private fun ServerListPane(
    theme: BrandTheme,
    servers: List<SubscriptionServer>,
    selectedRemarks: String?,
    locked: Boolean,
    onServerSelected: (String) -> Unit,
    modifier: Modifier,
) {
    // Falls back to the first server when nothing matches the selected remarks.
    val selected = servers.firstOrNull { it.remarks == selectedRemarks } ?: servers.firstOrNull()
    Pane(theme, modifier) {
        Column(modifier = Modifier.fillMaxSize()) {
            Text(
                text = "Серверы",
                color = theme.textTitle.toColor(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            Text(
                text = if (locked) "Переключение…" else "Первый в списке — самый быстрый",
                modifier = Modifier.padding(top = 2.dp, bottom = 12.dp),
                color = theme.textBody.toColor(),
                fontSize = 14.sp,
            )
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by remarks, so remarks must be unique within servers; LazyColumn
                // rejects duplicate keys. If selectedRemarks is null or absent, the first server
                // is marked. If the list is empty, no row exists and selected is null.
                items(servers, key = { it.remarks }) { server ->
                    ServerRow(
                        theme = theme,
                        server = server,
                        selected = server == selected,
                        enabled = !locked,
                        onClick = { onServerSelected(server.remarks) },
                    )
                }
            }
        }
    }
}

/**
 * Renders one row of the server list. Locked (not enabled) rows are shown disabled and ignore
 * clicks and focus highlight.
 */
@Composable
private fun ServerRow(
    theme: BrandTheme,
    server: SubscriptionServer,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val locked = !enabled
    val shape = RoundedCornerShape(14.dp)

    // Highlight comes before clickable so its focus tracking sees the clickable's focus. Padding
    // comes last so the text is inset inside the highlighted background.
    val rowModifier = Modifier
        .fillMaxWidth()
        .tvFocusHighlight(theme, shape, theme.controls.toColor(), enabled = !locked)
        .clickable(enabled = !locked, onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 12.dp)

    Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
        // The dot is primary only for a selected, unlocked row; locked and unselected rows both
        // use the disabled color.
        val dotColor = when {
            locked -> theme.textDisabled.toColor()
            selected -> theme.primary.toColor()
            else -> theme.textDisabled.toColor()
        }
        Dot(dotColor, 12.dp)
        // Text color checks locked first: a locked selected row is grey, an unlocked selected row
        // is primary, and other rows use the title color.
        Text(
            text = server.remarks,
            color = when {
                locked -> theme.textDisabled.toColor()
                selected -> theme.primary.toColor()
                else -> theme.textTitle.toColor()
            },
            fontSize = 18.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(horizontal = 14.dp),
        )
        // The check mark depends only on selected, so it still shows on a locked row.
        if (selected) Text("✓", color = theme.primary.toColor(), fontSize = 18.sp)
    }
}

/**
 * Pane for adding a subscription: numbered instructions, an optional "fetching servers" status,
 * and, when [onSubmit] is given, a link field with an add button.
 */
@Composable
private fun AddSubscriptionPane(
    theme: BrandTheme,
    siteUrl: String,
    subscription: SubscriptionState,
    onSubmit: ((String) -> Boolean)?,
    modifier: Modifier,
) {
    // text and invalid survive recompositions but are reset whenever the pane leaves composition,
    // for example when the subscription becomes Ready.
    var text by remember { mutableStateOf("") }
    var invalid by remember { mutableStateOf(false) }
    val fieldFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // The remote key handler is rebuilt only when the keyboard controller or focus manager
    // instance changes.
    val remoteKeys = remember(keyboard, focusManager) { KeyEventHandler(keyboard, focusManager) }

    // With no subscription yet, focus the link field, then hide the soft keyboard.
    LaunchedEffect(subscription) {
        // The effect reruns on every subscription change but acts only for None. It focuses the
        // field, waits 150 ms, then hides the soft keyboard that focusing may have raised. A null
        // keyboard controller skips the hide.
        if (subscription == SubscriptionState.None) {
            runCatching { fieldFocus.requestFocus() }
            delay(150)
            keyboard?.hide()
        }
    }

    Pane(theme, modifier) {
        Column(Modifier.fillMaxSize()) {
            Text(
                "Подписка",
                color = theme.textTitle.toColor(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            Spacer(Modifier.height(10.dp))
            val host = siteUrl.removePrefix("https://").removePrefix("http://").trimEnd('/')
            val steps = buildList {
                if (host.isNotBlank()) add("Оформите подписку на сайте $host")
                add("Скопируйте ссылку подписки в личном кабинете")
                add("Введите её ниже: с экранной клавиатуры или с телефона через пульт")
            }
            // Numbers come from list position, so with no site step the remaining two steps read 1
            // and 2.
            steps.forEachIndexed { i, step ->
                Text(
                    "${i + 1}. $step",
                    color = theme.textBody.toColor(),
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }
            // Only the exact Updating state adds the fetching notice under the steps.
            if (subscription == SubscriptionState.Updating) {
                Text(
                    "Запрашиваем серверы…",
                    color = theme.stateConnecting.toColor(),
                    fontSize = 15.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            // The weighted spacer pushes the input row to the bottom of the pane.
            Spacer(Modifier.weight(1f))

            // A null onSubmit hides the whole input row, leaving only instructions and status.
            if (onSubmit != null) {
                // Shared by the IME Done action and the add button. It sets invalid from the
                // callback's result but leaves text as typed either way.
                val submit = {
                    if (onSubmit(text)) invalid = false else invalid = true
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it; invalid = false },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(fieldFocus)
                            .onPreviewKeyEvent { event ->
                                // DPAD right leaves the field: hide the keyboard and move focus on.
                                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight) {
                                    // Preview handling runs before the field sees the key, so
                                    // right never moves the text cursor. The branch returns
                                    // moveFocus's result, so the key is consumed only if focus
                                    // actually moved. Every other key returns false and reaches
                                    // the field.
                                    keyboard?.hide()
                                    focusManager.moveFocus(FocusDirection.Right)
                                } else {
                                    false
                                }
                            }
                            // Keys the field leaves unconsumed, such as the remote's OK and arrows,
                            // reach the remote's handler.
                            .onKeyEvent(remoteKeys),
                        singleLine = true,
                        placeholder = {
                            Text(
                                "https://…",
                                color = theme.textDisabled.toColor(),
                                fontSize = 17.sp,
                            )
                        },
                        supportingText = if (invalid) {
                            { Text("Это не ссылка подписки", color = theme.stateError.toColor()) }
                        } else null,
                        isError = invalid,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Uri,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { submit() }),
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = theme.textTitle.toColor(),
                            unfocusedTextColor = theme.textTitle.toColor(),
                            focusedContainerColor = theme.controlsElevated.toColor(),
                            unfocusedContainerColor = theme.controls.toColor(),
                            cursorColor = theme.primary.toColor(),
                            focusedBorderColor = theme.primary.toColor(),
                            unfocusedBorderColor = theme.borderSubtle.toColor(),
                        ),
                    )
                    Spacer(Modifier.width(12.dp))
                    // Blank or whitespace-only text, such as "  ", disables the add button: no
                    // click, no scale, and greyed colors.
                    val canAdd = text.isNotBlank()
                    // When enabled, the button is primaryPressed at rest and primary when focused.
                    // When disabled, it is controlsElevated at rest and controls when focused.
                    Box(
                        modifier = Modifier
                            .width(160.dp)
                            .height(56.dp)
                            .tvFocusHighlight(
                                theme,
                                shape = RoundedCornerShape(14.dp),
                                focusedBackground = if (canAdd) theme.primary.toColor() else theme.controls.toColor(),
                                enabled = canAdd,
                                idleBackground = if (canAdd) theme.primaryPressed.toColor() else theme.controlsElevated.toColor(),
                            )
                            .clickable(enabled = canAdd, onClick = submit),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Добавить",
                            color = if (canAdd) theme.primaryOn.toColor() else theme.textDisabled.toColor(),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}

// Delete-subscription label: a clickable text that opens a confirmation dialog.
@Composable
private fun TvDeleteSubscription(
    theme: BrandTheme,
    onDelete: () -> Unit,
) {
    // Visibility of the confirmation dialog is local to this control and resets if it leaves
    // composition.
    var showConfirm by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // The transparent idle background leaves the label flat until focus adds the highlight.
    Box(
        modifier = Modifier
            .tvFocusHighlight(theme, shape, Color.Transparent)
            .clickable { showConfirm = true }
            .padding(horizontal = 12.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            "Удалить подписку",
            color = theme.stateError.toColor().copy(alpha = 0.85f),
            fontSize = 14.sp,
        )
    }
    if (showConfirm) {
        // Remembered per onDelete, so the dialog gets the same lambda across recompositions until
        // the delete callback changes. It closes the dialog before deleting.
        val confirm = remember(onDelete) {
            {
                showConfirm = false
                onDelete()
            }
        }
        // Dismissing only hides the dialog, and onDelete is not called.
        DeleteSubscriptionDialog(
            theme = theme,
            onConfirm = confirm,
            onDismiss = { showConfirm = false },
        )
    }
}

/** The splash screen's backdrop: the theme's background behind the image, cropped to fill. */
@Composable
private fun SplashBackdrop(image: ImageBitmap?, brandName: String, theme: BrandTheme, modifier: Modifier) {
    // The background fill sits under the image, so with a null image only the theme color shows.
    Box(modifier.background(theme.background.toColor())) {
        image?.let {
            Image(it, contentDescription = brandName, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/**
 * Thin accessors over MutableState, used by deleteConfirmed and submitSubscriptionUrl to read and
 * write the visibility, URL text and invalid flags.
 */
private fun setDeleteConfirmVisible(confirm: MutableState<Boolean>, visible: Boolean) { confirm.value = visible }
private fun addSubscriptionValue(urlText: MutableState<String>): String = urlText.value
private fun setAddSubscriptionValue(urlText: MutableState<String>, value: String) { urlText.value = value }
private fun addSubscriptionInvalid(submitFailed: MutableState<Boolean>): Boolean = submitFailed.value
private fun setAddSubscriptionInvalid(submitFailed: MutableState<Boolean>, invalid: Boolean) { submitFailed.value = invalid }
