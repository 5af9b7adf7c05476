/*
 * Checks the pure rules behind both screens without composing anything: byte and date formatting
 * in UiText, how statusLine picks title, subtitle and error flag from the tunnel and subscription
 * states, and when ctaEnabled allows the main button.
 */
package com.norvetro.ui

import com.norvetro.shared.subscription.SubscriptionInfo
import com.norvetro.shared.subscription.SubscriptionState
import com.norvetro.shared.tunnel.TunnelState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UiRulesTest {

    @Test
    fun `bytes and dates are formatted for people`() {
        // 5_242_880 is 5 × 1_048_576; one byte below 1 GiB still reads in MB, rounded up to 1024,
        // so the switch to GB happens exactly at 1_073_741_824, and 1_610_612_736 is 1.5 GiB.
        assertEquals("5 МБ", UiText.formatBytes(5_242_880))
        assertEquals("1024 МБ", UiText.formatBytes(1_073_741_823))
        assertEquals("1.0 ГБ", UiText.formatBytes(1_073_741_824))
        assertEquals("1.5 ГБ", UiText.formatBytes(1_610_612_736))
        // The expected values match UTC calendar days as dd.MM.yyyy, including a negative second,
        // the 2000 leap day, and 2100 having no 29 February.
        assertEquals("01.01.1970", UiText.formatDate(0))
        assertEquals("31.12.1969", UiText.formatDate(-1))
        assertEquals("29.02.2000", UiText.formatDate(951_782_400))
        assertEquals("01.03.2100", UiText.formatDate(4_107_542_400))
    }

    @Test
    fun `the status line puts a tunnel failure first, then the tunnel, then the subscription`() {
        val ready = SubscriptionState.Ready(emptyList(), SubscriptionInfo())
        val error = SubscriptionState.Error("сбой")
        // A failed tunnel outranks the subscription error and its reason becomes the subtitle.
        assertEquals(StatusLine("ОШИБКА", "нет", isError = true), statusLine(TunnelState.Failed("нет"), error))
        assertEquals("ПОДКЛЮЧЕНО", statusLine(TunnelState.Connected, error).title)
        // A tunnel in transition outranks a subscription update, with no subtitle.
        assertEquals(StatusLine("ОТКЛЮЧЕНИЕ…", null), statusLine(TunnelState.Disconnecting, SubscriptionState.Updating))
        assertEquals(StatusLine("ДОБАВЛЯЕМ ПОДПИСКУ…", null), statusLine(TunnelState.Disconnected, SubscriptionState.Updating))
        // Only with the tunnel idle does the subscription error surface as the subtitle.
        assertEquals(StatusLine("НЕ ПОДКЛЮЧЕНО", "сбой", isError = true), statusLine(TunnelState.Disconnected, error))
        assertEquals(
            "Подписка добавлена, серверы ещё не загружены",
            statusLine(TunnelState.Disconnected, SubscriptionState.NotLoaded).subtitle,
        )
        assertEquals("Выберите сервер и подключитесь", statusLine(TunnelState.Disconnected, ready).subtitle)
    }

    @Test
    fun `the button is enabled to disconnect, or to connect a ready subscription, never mid-transition`() {
        val ready = SubscriptionState.Ready(emptyList(), SubscriptionInfo())
        // Transitions disable the button even with servers ready; Connected and Failed enable it
        // whatever the subscription, while Disconnected needs a Ready subscription.
        assertFalse(ctaEnabled(TunnelState.Connecting, ready))
        assertFalse(ctaEnabled(TunnelState.Disconnecting, ready))
        assertTrue(ctaEnabled(TunnelState.Connected, SubscriptionState.None))
        assertTrue(ctaEnabled(TunnelState.Failed("x"), ready))
        assertFalse(ctaEnabled(TunnelState.Disconnected, SubscriptionState.Error("x")))
    }
}
