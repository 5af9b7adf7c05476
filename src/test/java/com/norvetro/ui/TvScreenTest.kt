/*
 * Drives TvScreen through the Compose test rule, recording each ScreenActions callback as a label
 * in calls. A fake SoftwareKeyboardController is provided through LocalSoftwareKeyboardController,
 * and its show() appends "keyboard", so keyboard requests land in the same ordered list as the
 * actions. Tunnel and subscription are Compose state reassigned after show() to recompose the
 * screen; the site URL, the selected server "A" and the time 0 stay fixed.
 */
package com.norvetro.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import com.norvetro.shared.subscription.SubscriptionInfo
import com.norvetro.shared.subscription.SubscriptionServer
import com.norvetro.shared.subscription.SubscriptionState
import com.norvetro.shared.tunnel.TunnelState
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule

/** TvScreen as a TV host shows it, with the actions recorded. */
class TvScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val calls = mutableListOf<String>()
    private val actions = ScreenActions(
        onToggle = { calls += "toggle" },
        onServerSelected = { calls += "select $it" },
        onDeleteSubscription = { calls += "delete" },
        onSubmitSubscriptionUrl = { calls += "submit $it"; it.startsWith("https://") },
    )
    private var tunnel by mutableStateOf<TunnelState>(TunnelState.Disconnected)
    private var subscription by mutableStateOf<SubscriptionState>(
        SubscriptionState.Ready(listOf(SubscriptionServer("A", "{}"), SubscriptionServer("B", "{}")), SubscriptionInfo()),
    )

    /**
     * hide() does nothing, so only keyboard show requests show up in calls.
     */
    private val keyboard = object : SoftwareKeyboardController {
        override fun show() { calls += "keyboard" }
        override fun hide() = Unit
    }

    private fun show() = compose.setContent {
        // Providing the fake here routes TvScreen's keyboard requests to it instead of a real
        // input service.
        CompositionLocalProvider(LocalSoftwareKeyboardController provides keyboard) {
            TvScreen(BrandVisuals.NEUTRAL, "BrandVPN", "https://example.com/", tunnel, subscription, "A", 0, actions)
        }
    }

    @Test
    fun `the add pane shows its steps and submits the typed link`() {
        subscription = SubscriptionState.None
        show()
        compose.onNodeWithText("1. Оформите подписку на сайте example.com").assertIsDisplayed()
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("ftp://host")
        compose.onNodeWithText("Добавить").performClick()
        compose.onNodeWithText("Это не ссылка подписки").assertIsDisplayed()
        field.performTextInput("/x")
        compose.onNodeWithText("Это не ссылка подписки").assertDoesNotExist()
        // Only the explicit press of the add button submitted, once.
        assertEquals(listOf("submit ftp://host"), calls)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the remote's OK in the link field shows the keyboard`() {
        subscription = SubscriptionState.None
        show()
        // The field is focused first so DirectionCenter, the remote's OK key, reaches it; exactly
        // one keyboard show is expected.
        compose.onNode(hasSetTextAction()).requestFocus().performKeyInput { pressKey(Key.DirectionCenter) }
        assertEquals(listOf("keyboard"), calls)
    }

    @Test
    fun `the server pane reports the pick and marks the selected one, locked while connecting`() {
        show()
        // The check mark marks the selected server "A".
        compose.onNodeWithText("✓").assertIsDisplayed()
        compose.onNodeWithText("B").performClick()
        assertEquals(listOf("select B"), calls)

        tunnel = TunnelState.Connecting
        // While connecting the pane shows the switching text and ignores picks, so calls keeps
        // only the earlier select.
        compose.onNodeWithText("Переключение…").assertIsDisplayed()
        compose.onNodeWithText("B").performClick()
        assertEquals(listOf("select B"), calls)
    }

    @Test
    fun `delete asks first`() {
        show()
        compose.onNodeWithText("Удалить подписку").performClick()
        compose.onNodeWithText("Удалить подписку?").assertIsDisplayed()
        // The first click only opens the confirmation.
        assertEquals(emptyList(), calls)
        // Exact-text matching picks the confirm button, not the "Удалить подписку" entry.
        compose.onNodeWithText("Удалить").performClick()
        assertEquals(listOf("delete"), calls)
    }
}
