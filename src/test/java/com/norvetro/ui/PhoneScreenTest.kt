/*
 * Drives PhoneScreen through the Compose test rule with a fake ScreenActions whose callbacks each
 * append a short label to calls, so every test checks both what is displayed and which actions
 * fired, in order. Tunnel, subscription and siteUrl are Compose state read inside the setContent
 * lambda, so a test calls show() once and then reassigns them to make the screen recompose with
 * new inputs. The subscription starts Ready with servers A and B, "A" is passed as the selected
 * server, and the clock is pinned to NOW.
 */
package com.norvetro.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.norvetro.shared.subscription.SubscriptionInfo
import com.norvetro.shared.subscription.SubscriptionServer
import com.norvetro.shared.subscription.SubscriptionState
import com.norvetro.shared.tunnel.TunnelState
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule

/** PhoneScreen as Main shows it, with the actions recorded. */
class PhoneScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Tests compare the whole list, so an extra, missing or reordered callback fails the
     * assertion.
     */
    private val calls = mutableListOf<String>()
    /**
     * onSubmitSubscriptionUrl returns false, so every submitted link counts as refused; the
     * manual-entry test relies on this to see the error text.
     */
    private val actions = ScreenActions(
        onToggle = { calls += "toggle" },
        onServerSelected = { calls += "select $it" },
        onDeleteSubscription = { calls += "delete" },
        onOpenSite = { calls += "site" },
        onOpenUrl = { calls += "open $it" },
        onSubmitSubscriptionUrl = { calls += "submit $it"; false },
    )
    /**
     * Delegating to mutableStateOf makes an assignment after show() trigger recomposition, which
     * the next finder call waits for.
     */
    private var tunnel by mutableStateOf<TunnelState>(TunnelState.Disconnected)
    private var subscription by mutableStateOf<SubscriptionState>(ready())
    private var siteUrl by mutableStateOf("https://example.com/")

    /**
     * Both servers carry an empty JSON object as config; the default SubscriptionInfo() leaves
     * traffic and expiry unset.
     */
    private fun ready(info: SubscriptionInfo = SubscriptionInfo()) =
        SubscriptionState.Ready(listOf(SubscriptionServer("A", "{}"), SubscriptionServer("B", "{}")), info)

    /**
     * setContent may run only once per test, so later changes go through the state fields rather
     * than another show().
     */
    private fun show() = compose.setContent {
        PhoneScreen(BrandVisuals.NEUTRAL, "BrandVPN", siteUrl, tunnel, subscription, "A", NOW, actions)
    }

    @Test
    fun `manual entry refuses a bad link with its error text`() {
        // Set before show() so the first composition is already the no-subscription screen.
        subscription = SubscriptionState.None
        show()
        compose.onNodeWithText("Добавить подписку").performClick()
        compose.onNodeWithText("Ввести ссылку вручную").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("http://host/sub")
        compose.onNodeWithText("Добавить").performClick()
        compose.onNodeWithText("Это не ссылка подписки").assertIsDisplayed()
        // The expected list shows the steps before submitting fire onOpenSite once, and the typed
        // link reaches onSubmitSubscriptionUrl unchanged.
        assertEquals(listOf("site", "submit http://host/sub"), calls)
    }

    @Test
    fun `the server sheet reports the pick, and stays shut while connecting`() {
        show()
        compose.onNodeWithText("A").performClick()
        compose.onNodeWithText("B").performClick()
        // Lets the click on B and any sheet closing settle before the recorded calls are checked.
        compose.waitForIdle()
        assertEquals(listOf("select B"), calls)

        tunnel = TunnelState.Connecting
        compose.onNodeWithText("A").performClick()
        // B never appearing means the sheet did not open, so no second pick can be recorded.
        compose.onNodeWithText("B").assertDoesNotExist()
    }

    @Test
    fun `the delete dialog asks before deleting`() {
        show()
        compose.onNodeWithText("Удалить подписку").performClick()
        compose.onNodeWithText("Удалить подписку?").assertIsDisplayed()
        compose.onNodeWithText("Активное соединение будет разорвано", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Отмена").performClick()
        compose.onNodeWithText("Удалить подписку?").assertDoesNotExist()
        // Cancel closes the dialog without invoking any action.
        assertEquals(emptyList(), calls)

        compose.onNodeWithText("Удалить подписку").performClick()
        // onNodeWithText matches the whole text by default, so "Удалить" finds only the confirm
        // button, not "Удалить подписку".
        compose.onNodeWithText("Удалить").performClick()
        assertEquals(listOf("delete"), calls)
    }

    @Test
    fun `the button connects or disconnects, and is disabled while connecting`() {
        show()
        compose.onNodeWithText("Подключить").assertIsEnabled().performClick()
        tunnel = TunnelState.Connecting
        // The label stays the connect one while connecting; only the enabled state changes.
        compose.onNodeWithText("Подключить").assertIsNotEnabled()
        tunnel = TunnelState.Connected
        // An errored subscription does not disable the button once connected, because
        // disconnecting needs no subscription.
        subscription = SubscriptionState.Error("сбой")
        compose.onNodeWithText("Отключить").assertIsEnabled().performClick()
        assertEquals(listOf("toggle", "toggle"), calls)
    }

    @Test
    fun `subscription info shows days left and traffic, and renewal only when needed with a site`() {
        // Expiry is NOW plus 2 days and 1 second; the expected "3" shows a partial day counts as a
        // whole one, and the date is 03.01.2027. 5_242_880 bytes is 5 × 1_048_576, shown as 5 МБ,
        // and 1_073_741_824 shows as 1.0 ГБ.
        subscription = ready(SubscriptionInfo(downloadBytes = 5_242_880, totalBytes = 1_073_741_824, expireUnixSeconds = NOW + 2 * 86_400 + 1))
        show()
        compose.onNodeWithText("Осталось дней: 3 · до 03.01.2027").assertIsDisplayed()
        compose.onNodeWithText("Трафик: 5 МБ из 1.0 ГБ").assertIsDisplayed()
        // A Ready subscription with days left shows no renewal button.
        compose.onNodeWithText("Продлить подписку").assertDoesNotExist()

        // With totalBytes unset the traffic line is expected to read as unlimited, and an expired
        // Error state offers renewal that opens siteUrl.
        subscription = SubscriptionState.Error("Подписка истекла", SubscriptionInfo(downloadBytes = 5_242_880, expireUnixSeconds = NOW))
        compose.onNodeWithText("Трафик: 5 МБ · безлимит").assertIsDisplayed()
        compose.onNodeWithText("Продлить подписку").performClick()
        assertEquals(listOf("open https://example.com/"), calls)

        // An empty site URL hides the renewal button even while the subscription is expired.
        siteUrl = ""
        compose.onNodeWithText("Продлить подписку").assertDoesNotExist()
    }

    /**
     * Passed to the screen as the current time, so day counts do not depend on the real clock.
     */
    companion object {
        /** 01.01.2027 00:00 UTC. */
        const val NOW = 1_798_761_600L
    }
}
