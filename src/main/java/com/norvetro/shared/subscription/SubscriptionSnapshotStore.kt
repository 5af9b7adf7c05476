package com.norvetro.shared.subscription

/**
 * Порт персистентности снимка подписки.
 */
interface SubscriptionSnapshotStore {
    /** Сохранённый снимок, или `null`, если его нет. */
    fun load(): SubscriptionSnapshot?

    fun save(snapshot: SubscriptionSnapshot)

    /** Удаляет сохранённый снимок. */
    fun clear()
}
