package com.norvetro.shared.subscription

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Разобранный и сериализуемый снимок подписки.
 *
 * Сеть здесь не выполняется.
 *
 * [fetchedAtEpochMillis] равен `null` для ещё не загруженного снимка, поэтому такой снимок всегда
 * считается требующим обновления.
 */
data class SubscriptionSnapshot(
    val url: String,
    val fetchedAtEpochMillis: Long? = null,
    val body: String? = null,
    val headers: Map<String, String> = emptyMap(),
) {
    /** Метаданные из [headers]. */
    val info: SubscriptionInfo
        get() = SubscriptionInfo.fromHeaders(headers)

    /** Устарел ли снимок на момент [nowEpochMillis] по интервалу обновления из [info]. */
    fun isRefreshDue(nowEpochMillis: Long): Boolean {
        val fetchedAt = fetchedAtEpochMillis ?: return true
        // A zero or negative interval makes every snapshot due; for example, 12 hours gives
        // 43,200,000 ms.
        val intervalMillis = info.updateIntervalHours * 3_600_000L
        return (nowEpochMillis - fetchedAt) >= intervalMillis
    }

    /** JSON-представление для [SubscriptionSnapshotStore.save]; восстановимо через [decode]. */
    fun encode(): String = buildJsonObject {
        put("url", url)
        // Absent keys are left out instead of written as null, so decode reads them back as null.
        fetchedAtEpochMillis?.let { put("fetchedAt", it) }
        body?.let { put("body", it) }
        putJsonObject("headers") { headers.forEach { (name, value) -> put(name, value) } }
    }.toString()

    companion object {
        /** Восстанавливает снимок из [encode]; при битой форме (включая голый `{}`) возвращает `null`. */
        fun decode(raw: String): SubscriptionSnapshot? {
            // Any parse failure or a non-object root, such as an array, yields null instead of an
            // exception.
            val obj = try {
                Json.parseToJsonElement(raw) as? JsonObject
            } catch (e: Exception) {
                null
            } ?: return null
            // A non-string url, such as a number, is treated as a broken form; this is what
            // rejects a bare {}.
            val url = (obj["url"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: return null
            // A fractional or non-numeric fetchedAt becomes null, which makes the snapshot due for
            // refresh.
            val fetchedAt = (obj["fetchedAt"] as? JsonPrimitive)?.longOrNull
            val body = (obj["body"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            // A non-primitive header value becomes an empty string rather than dropping the
            // header.
            val headers = (obj["headers"] as? JsonObject)
                ?.mapValues { (_, value) -> (value as? JsonPrimitive)?.content ?: "" }
                ?: emptyMap()
            return SubscriptionSnapshot(url, fetchedAt, body, headers)
        }
    }
}
