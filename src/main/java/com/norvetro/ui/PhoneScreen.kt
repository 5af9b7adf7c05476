/*
 * Draws the phone layout of a tunnel client: a branded backdrop and header, a connection card
 * centred in the free space, and an optional splash drawn last so it covers the rest. The card
 * only reads the tunnel and subscription state passed in by the host. It sends each user action
 * back through the ScreenActions callbacks. Which controls the card shows depends on the
 * subscription state: a server picker when Ready, add and manual-entry controls when None, and
 * neither otherwise. Small UI state such as sheet visibility and typed text is kept in remember
 * blocks inside the private composables, so it is reset when they leave composition.
 */
package com.norvetro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvetro.shared.branding.BrandTheme
import com.norvetro.shared.subscription.SubscriptionServer
import com.norvetro.shared.subscription.SubscriptionState
import com.norvetro.shared.tunnel.TunnelState

/**
 * Root composable. maxCardWidth defaults to Dp.Unspecified, which widthIn treats as no limit, so
 * on a phone the card fills the padded column while a wider host can cap it; showSplash lets a
 * host skip the overlay.
 */
@Composable
fun PhoneScreen(
    visuals: BrandVisuals,
    brandName: String,
    siteUrl: String,
    state: TunnelState,
    subscription: SubscriptionState,
    selectedRemarks: String?,
    nowUnixSeconds: Long,
    actions: ScreenActions,
    contentModifier: Modifier = Modifier,
    maxCardWidth: Dp = Dp.Unspecified,
    showSplash: Boolean = true,
) {
    val theme = visuals.theme

    BrandMaterialTheme(theme) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            BrandBackdrop(visuals)

            Column(
                modifier = contentModifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BrandHeader(visuals, brandName, height = 32.dp, modifier = Modifier.padding(top = 16.dp))

                // Together with the 1.2f spacer below, this splits leftover height 1 : 1.2,
                // placing the card a little above centre; with 440dp free, 200dp goes above and
                // 240dp below.
                Spacer(Modifier.weight(1f))

                Column(
                    modifier = Modifier.widthIn(max = maxCardWidth),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ConnectionCard(
                        theme = theme,
                        siteUrl = siteUrl,
                        state = state,
                        subscription = subscription,
                        selectedRemarks = selectedRemarks,
                        nowUnixSeconds = nowUnixSeconds,
                        actions = actions,
                    )
                    // Deleting the subscription is only offered once one exists.
                    if (subscription != SubscriptionState.None) {
                        DeleteSubscriptionButton(
                            theme = theme,
                            onDelete = actions.onDeleteSubscription,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                }

                Spacer(Modifier.weight(1.2f))
            }

            // Composed after the column inside the Box, so it stacks on top of all other content.
            if (showSplash) BrandSplash(visuals)
        }
    }
}

/**
 * Card body, top to bottom: state indicator, status text, state-specific controls, subscription
 * info, optional renewal button, and the connect toggle, which is always present.
 */
@Composable
private fun ConnectionCard(
    theme: BrandTheme,
    siteUrl: String,
    state: TunnelState,
    subscription: SubscriptionState,
    selectedRemarks: String?,
    nowUnixSeconds: Long,
    actions: ScreenActions,
) {
    val shape = RoundedCornerShape(24.dp)
    // Clip comes before background so the 0.96-alpha fill follows the rounded corners, and padding
    // comes last so it only insets the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(theme.surface.toColor().copy(alpha = 0.96f))
            .border(1.dp, theme.border.toColor(), shape)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Subscription refresh is passed separately, so the indicator can reflect an update in
        // progress whatever the tunnel state is.
        StateIndicator(
            theme = theme,
            state = state,
            subscriptionUpdating = subscription is SubscriptionState.Updating,
        )
        Spacer(Modifier.height(14.dp))
        StatusText(theme = theme, state = state, subscription = subscription)
        Spacer(Modifier.height(20.dp))

        // Subscription states other than Ready and None add no controls here; the info block and
        // toggle below still render.
        when (subscription) {
            is SubscriptionState.Ready -> {
                ServerSelector(
                    theme = theme,
                    servers = subscription.servers,
                    selectedRemarks = selectedRemarks,
                    locked = selectorLocked(state),
                    onServerSelected = actions.onServerSelected,
                )
                Spacer(Modifier.height(12.dp))
            }
            SubscriptionState.None -> {
                // A null callback means its control is not composed at all; if the host supplies
                // neither, the None branch draws nothing.
                actions.onOpenSite?.let { openSite ->
                    AddSubscriptionButton(theme = theme, onClick = openSite)
                    Spacer(Modifier.height(12.dp))
                }
                // Manual URL entry needs a host-supplied callback.
                actions.onSubmitSubscriptionUrl?.let { submit ->
                    ManualSubscriptionEntry(theme = theme, onSubmit = submit)
                    Spacer(Modifier.height(12.dp))
                }
            }
            else -> Unit
        }

        SubscriptionInfoBlock(
            theme = theme,
            subscription = subscription,
            nowUnixSeconds = nowUnixSeconds,
        )

        // Renewal button shows only when a renewal URL exists and the host
        // hooked up an opener (actions.onOpenUrl).
        renewUrl(subscription, siteUrl, nowUnixSeconds)?.let { url ->
            actions.onOpenUrl?.let { openUrl ->
                Spacer(Modifier.height(12.dp))
                // Keyed on both the opener and the URL, so the same click lambda is reused across
                // recompositions until either one changes.
                val open = remember(openUrl, url) { { openUrl(url) } }
                AddSubscriptionButton(
                    theme = theme,
                    onClick = open,
                    title = "Продлить подписку",
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        CtaButton(theme = theme, state = state, subscription = subscription, onToggle = actions.onToggle)
    }
}

// MARK: - Server selector

/**
 * Current-server control: shows the selected server (or the first one) and opens
 * a bottom sheet to pick another. It can't be opened while [locked].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ServerSelector(
    theme: BrandTheme,
    servers: List<SubscriptionServer>,
    selectedRemarks: String?,
    locked: Boolean,
    onServerSelected: (String) -> Unit,
) {
    // Sheet visibility is local to this composable; the host only learns about the final choice
    // through onServerSelected.
    var showSheet by remember { mutableStateOf(false) }
    // Falls back to the first server when selectedRemarks is null or matches nothing; for servers
    // A and B with selectedRemarks C, A is shown. An empty list yields null and the placeholder
    // text.
    val selected = servers.firstOrNull { it.remarks == selectedRemarks } ?: servers.firstOrNull()

    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(theme.controls.toColor())
            .border(1.dp, theme.borderSubtle.toColor(), shape)
            .clickable(enabled = !locked) { showSheet = true }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When locked, both the dot and the title switch to the disabled colour, matching the
        // disabled click handler.
        Dot(color = if (locked) theme.textDisabled.toColor() else theme.primary.toColor())
        Text(
            text = selected?.remarks ?: "Выбрать сервер",
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            color = if (locked) theme.textDisabled.toColor() else theme.textTitle.toColor(),
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Chevron marks the row as a picker.
        Text(text = "›", color = theme.textBody.toColor(), fontSize = 20.sp)
    }

    if (showSheet) {
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            containerColor = theme.surface.toColor(),
        ) {
            LazyColumn(modifier = Modifier.padding(bottom = 32.dp)) {
                // Rows are keyed by remarks, so remarks must be unique within the list; LazyColumn
                // rejects duplicate keys.
                items(servers, key = { it.remarks }) { server ->
                    val isSelected = server.remarks == (selected?.remarks)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The sheet is hidden before the host is told, so it closes at
                                // once; the marked row then follows whatever selectedRemarks the
                                // host passes back.
                                showSheet = false
                                onServerSelected(server.remarks)
                            }
                            .padding(horizontal = 24.dp, vertical = 14.dp),
                    ) {
                        Text(
                            text = server.remarks,
                            modifier = Modifier.weight(1f),
                            color = theme.textTitle.toColor(),
                            fontSize = 15.sp,
                        )
                        // The comparison uses the fallback-resolved selection, so when nothing
                        // matches, the first server gets the dot.
                        if (isSelected) {
                            Dot(color = theme.primary.toColor())
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lets the user paste a subscription link by hand; the field is flagged invalid
 * when [onSubmit] rejects the link.
 */
@Composable
private fun ManualSubscriptionEntry(theme: BrandTheme, onSubmit: (String) -> Boolean) {
    // Starts collapsed: only a link-style button is shown, and tapping it reveals the field for
    // the rest of this composable's lifetime.
    var expanded by remember { mutableStateOf(false) }
    var url by remember { mutableStateOf("") }
    var invalid by remember { mutableStateOf(false) }
    if (!expanded) {
        TextButton(onClick = { expanded = true }) {
            Text("Ввести ссылку вручную", color = theme.textBody.toColor(), fontSize = 13.sp)
        }
        // The early return skips the field and the submit button while collapsed.
        return
    }
    // Cached per onSubmit, but it reads url and writes invalid through state delegates, so it uses
    // the text current at call time; a false result from onSubmit marks the field invalid.
    val submit = remember(onSubmit) {
        { invalid = !onSubmit(url) }
    }
    // Any edit clears the invalid flag, so the error message disappears as soon as the user
    // changes the text.
    OutlinedTextField(
        value = url,
        onValueChange = {
            url = it
            invalid = false
        },
        modifier = Modifier.fillMaxWidth(),
        isError = invalid,
        placeholder = { Text("https://…", color = theme.textDisabled.toColor()) },
        supportingText = if (invalid) {
            { Text("Это не ссылка подписки", color = theme.stateError.toColor()) }
        } else {
            // A null slot leaves no space for helper text while the input is not flagged.
            null
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Uri,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { submit() }),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = theme.textTitle.toColor(),
            unfocusedTextColor = theme.textTitle.toColor(),
            focusedContainerColor = theme.controls.toColor(),
            unfocusedContainerColor = theme.controls.toColor(),
            cursorColor = theme.primary.toColor(),
            focusedBorderColor = theme.primary.toColor(),
            unfocusedBorderColor = theme.borderSubtle.toColor(),
        ),
    )
    // The button is disabled for blank or whitespace-only text, but the keyboard Done action calls
    // submit without that check, so onSubmit must cope with blank input.
    TextButton(onClick = submit, enabled = url.isNotBlank()) {
        Text(
            "Добавить",
            color = if (url.isNotBlank()) theme.primary.toColor() else theme.textDisabled.toColor(),
            fontSize = 14.sp,
        )
    }
}
