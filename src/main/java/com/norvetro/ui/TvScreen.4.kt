package com.norvetro.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvetro.shared.branding.BrandTheme
import com.norvetro.shared.subscription.SubscriptionState
import kotlinx.coroutines.delay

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
    var text by remember { mutableStateOf("") }
    var invalid by remember { mutableStateOf(false) }
    val fieldFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // With no subscription yet, focus the link field, then hide the soft keyboard.
    LaunchedEffect(subscription) {
        if (subscription == SubscriptionState.None) {
            // requestFocus throws if the requester is not attached to a laid-out node yet, so a
            // failure is swallowed and the effect carries on to hide the keyboard.
            runCatching { fieldFocus.requestFocus() }
            // Hiding right after requesting focus would run before the field opens the soft
            // keyboard; the short wait lets focus land first so the hide sticks and the remote can
            // navigate without the keyboard covering the screen.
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
                // With a blank siteUrl the site step is dropped and numbering starts at the
                // copy-link step, so the list has two items instead of three.
                if (host.isNotBlank()) add("Оформите подписку на сайте $host")
                add("Скопируйте ссылку подписки в личном кабинете")
                add("Введите её ниже: с экранной клавиатуры или с телефона через пульт")
            }
            steps.forEachIndexed { i, step ->
                Text(
                    "${i + 1}. $step",
                    color = theme.textBody.toColor(),
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }
            // The status line shows only while the subscription is Updating; the instructions stay
            // visible above it.
            if (subscription == SubscriptionState.Updating) {
                Text(
                    "Запрашиваем серверы…",
                    color = theme.stateConnecting.toColor(),
                    fontSize = 15.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            // The weighted spacer pushes the link row to the bottom of the pane regardless of how
            // many steps are shown.
            Spacer(Modifier.weight(1f))

            // Without onSubmit the pane is read-only: instructions and status only, with no field
            // to focus, so the focus request at the top fails and is ignored.
            if (onSubmit != null) {
                // onSubmit decides validity; a false result turns on the error text and border,
                // which the next edit to the field clears again.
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
                                    // Returning the result of moveFocus consumes the key only when
                                    // focus actually moved; if nothing lies to the right, the
                                    // field still gets the key and moves its cursor.
                                    keyboard?.hide()
                                    focusManager.moveFocus(FocusDirection.Right)
                                } else {
                                    // Any other key, including DPAD right on key up, passes
                                    // through to the text field untouched.
                                    false
                                }
                            },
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
                    // Blank or whitespace-only input keeps the button unclickable and dimmed, but
                    // Done on the soft keyboard still calls submit, so onSubmit can receive blank
                    // text.
                    val canAdd = text.isNotBlank()
                    // Fixed height matches the text field's default height so the button and field
                    // line up in the row.
                    Box(
                        modifier = Modifier
                            .width(160.dp)
                            .height(56.dp)
                            .tvFocusHighlight(
                                theme,
                                shape = RoundedCornerShape(14.dp),
                                focusFill = if (canAdd) theme.primary.toColor() else theme.controls.toColor(),
                                brightWhenFocused = canAdd,
                                persistentFill = if (canAdd) theme.primaryPressed.toColor() else theme.controlsElevated.toColor(),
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
