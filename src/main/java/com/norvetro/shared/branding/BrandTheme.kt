package com.norvetro.shared.branding

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Разобранная палитра бренда. Цвета — ARGB Long (0xAARRGGBB). */
data class BrandTheme(
    // background
    val background: Long,
    val backgroundRaised: Long,
    // surface
    val surface: Long,
    // primary
    val primary: Long,
    val primaryPressed: Long,
    val primarySoft: Long,
    val primaryOn: Long,
    // controls
    val controls: Long,
    val controlsElevated: Long,
    val controlsPressed: Long,
    // text
    val textTitle: Long,
    val textBody: Long,
    val textDisabled: Long,
    // border
    val border: Long,
    val borderSubtle: Long,
    // state
    val stateConnected: Long,
    val stateConnecting: Long,
    val stateDisconnected: Long,
    val stateError: Long,
    val stateInfo: Long,
) {
    companion object {
        /** Нейтральные значения по умолчанию; подставляются вместо отсутствующих
         *  или нераспознанных цветов. */
        val NEUTRAL = BrandTheme(
            // background
            background = 0xFF0E1013L,        // #0E1013
            backgroundRaised = 0xFF14171BL,  // #14171B
            // surface
            surface = 0xFF15181DL,       // #15181D
            // primary
            primary = 0xFF9AA5B1L,       // #9AA5B1
            primaryPressed = 0xFF7E8994L,// #7E8994
            primarySoft = 0xFFC2CBD5L,   // #C2CBD5
            primaryOn = 0xFF101418L,     // #101418
            // controls
            controls = 0xFF1A1E24L,         // #1A1E24
            controlsElevated = 0xFF21262DL, // #21262D
            controlsPressed = 0xFF2A3038L,  // #2A3038
            // text
            textTitle = 0xFFF2F4F6L,    // #F2F4F6
            textBody = 0xFFA6ACB4L,     // #A6ACB4
            textDisabled = 0xFF666D76L, // #666D76
            // border
            border = 0xFF31363EL,       // #31363E
            borderSubtle = 0x14FFFFFFL, // белый, alpha 0x14
            // state
            stateConnected = 0xFF4CC38AL,    // #4CC38A
            stateConnecting = 0xFFD9B65CL,   // #D9B65C
            stateDisconnected = 0xFF666D76L, // #666D76
            stateError = 0xFFE5697AL,        // #E5697A
            stateInfo = 0xFF6FA8DCL,         // #6FA8DC
        )

        /** Разбирает JSON-текст в [BrandTheme]. Возвращает null, если текст не разбирается,
         *  корень не объект или нет объекта "color". Каждый цвет, которого нет в файле
         *  или чье значение не распознано [parseColor], берётся из [NEUTRAL]. */
        fun decode(json: String): BrandTheme? {
            // Malformed JSON, and valid JSON whose root is not an object, both end as null here.
            // Callers cannot tell those cases apart from a missing "color" object.
            val root = try {
                Json.parseToJsonElement(json) as? JsonObject
            } catch (_: Exception) {
                null
            } ?: return null
            // Without a "color" object the result is null rather than NEUTRAL, so the caller
            // decides what an unusable file means.
            val c = root["color"] as? JsonObject ?: return null
            fun colorOrFallback(group: String, key: String, fallback: Long): Long {
                // Only a string primitive counts as a color. A number, boolean, nested object or
                // missing group all fall through to the fallback instead of failing the whole
                // theme.
                val raw = ((c[group] as? JsonObject)?.get(key) as? JsonPrimitive)
                    ?.takeIf { it.isString }?.content
                // A string that parseColor rejects also gets the fallback, so one bad entry never
                // discards the rest of the palette.
                return raw?.let(::parseColor) ?: fallback
            }
            // Each fallback is read from NEUTRAL field by field. Adding a BrandTheme field needs a
            // matching NEUTRAL value and a key here.
            val n = NEUTRAL
            return BrandTheme(
                // background
                background = colorOrFallback("background", "default", n.background),
                backgroundRaised = colorOrFallback("background", "raised", n.backgroundRaised),
                // surface
                surface = colorOrFallback("surface", "default", n.surface),
                // primary
                primary = colorOrFallback("primary", "default", n.primary),
                primaryPressed = colorOrFallback("primary", "pressed", n.primaryPressed),
                primarySoft = colorOrFallback("primary", "soft", n.primarySoft),
                primaryOn = colorOrFallback("primary", "on", n.primaryOn),
                // controls
                controls = colorOrFallback("controls", "default", n.controls),
                controlsElevated = colorOrFallback("controls", "elevated", n.controlsElevated),
                controlsPressed = colorOrFallback("controls", "pressed", n.controlsPressed),
                // text
                textTitle = colorOrFallback("text", "title", n.textTitle),
                textBody = colorOrFallback("text", "body", n.textBody),
                textDisabled = colorOrFallback("text", "disabled", n.textDisabled),
                // border
                border = colorOrFallback("border", "default", n.border),
                borderSubtle = colorOrFallback("border", "subtle", n.borderSubtle),
                // state
                stateConnected = colorOrFallback("state", "connected", n.stateConnected),
                stateConnecting = colorOrFallback("state", "connecting", n.stateConnecting),
                stateDisconnected = colorOrFallback("state", "disconnected", n.stateDisconnected),
                stateError = colorOrFallback("state", "error", n.stateError),
                stateInfo = colorOrFallback("state", "info", n.stateInfo),
            )
        }

        /** Парсит `#RRGGBB` (непрозрачный), 8 hex-цифр (берутся как есть, AARRGGBB)
         *  и `rgba(r,g,b,a)` (r, g, b в 0..255; alpha умножается на 255 и клампится в 0..255)
         *  в ARGB Long. null — формат не распознан/невалиден. */
        internal fun parseColor(raw: String): Long? {
            // Surrounding whitespace is ignored, so " #0E1013 " parses the same as "#0E1013".
            val s = raw.trim()
            if (s.startsWith("#")) {
                val hex = s.drop(1)
                return when (hex.length) {
                    // Six digits carry no alpha, so 0xFF is OR-ed into the top byte: "#0E1013"
                    // becomes 0xFF0E1013.
                    6 -> hex.toLongOrNull(16)?.let { (0xFF000000L) or it }
                    // Eight digits are taken as AARRGGBB with no reordering, so "#14FFFFFF" keeps
                    // alpha 0x14.
                    8 -> hex.toLongOrNull(16)
                    else -> null
                }
            }
            val inner = if (s.startsWith("rgba(") && s.endsWith(")")) {
                s.removePrefix("rgba(").removeSuffix(")")
            } else return null
            val parts = inner.split(',')
            // Exactly four comma-separated parts are required, so "rgba(1,2,3)" and "rgb(...)"
            // forms return null.
            if (parts.size != 4) return null
            val r = parts[0].trim().toLongOrNull() ?: return null
            val g = parts[1].trim().toLongOrNull() ?: return null
            val b = parts[2].trim().toLongOrNull() ?: return null
            val a = parts[3].trim().toDoubleOrNull() ?: return null
            // Channels outside 0..255 reject the whole value, unlike alpha, which is clamped.
            if (r !in 0L..255L || g !in 0L..255L || b !in 0L..255L) return null
            // The alpha is a fraction scaled to 0..255 and truncated, so 0.5 gives 127 (not 128).
            // Values above 1 or below 0 are clamped rather than rejected, so "rgba(0,0,0,2)" is
            // fully opaque.
            val alpha = (a * 255).toLong().coerceIn(0, 255)
            return (alpha shl 24) or (r shl 16) or (g shl 8) or b
        }
    }
}
