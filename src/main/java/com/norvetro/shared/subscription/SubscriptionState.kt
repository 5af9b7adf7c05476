package com.norvetro.shared.subscription

/**
 * Состояние добавленной пользователем подписки — источника серверов.
 */
sealed interface SubscriptionState {
    /** Подписка не добавлена. */
    data object None : SubscriptionState

    /** Подписка добавлена, но её тело ещё не получено. */
    data object NotLoaded : SubscriptionState

    /** Идёт обновление подписки. */
    data object Updating : SubscriptionState

    /** Разобранные [servers] и метаданные [info]. */
    data class Ready(val servers: List<SubscriptionServer>, val info: SubscriptionInfo) : SubscriptionState

    /**
     * Попытка обновления не удалась. [info] несёт последние известные метаданные, если они есть.
     */
    data class Error(val message: String, val info: SubscriptionInfo? = null) : SubscriptionState
}
