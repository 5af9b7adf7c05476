/*
 * Checks BrandTheme's colour reading. decode keeps each colour it can parse from token JSON and
 * leaves the rest at NEUTRAL. It returns null when the input is not JSON, the root is not an
 * object or the color object is missing. parseColor turns hex and rgba strings into ARGB longs.
 */
package com.norvetro.shared.branding

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class BrandThemeTest {

    @Test
    fun `decode takes the colours it can read and falls back to neutral for the rest`() {
        val theme = BrandTheme.decode(
            """{"color": {
                "primary": {"default": "#FF8800", "on": 12, "pressed": "nope"},
                "border": {"subtle": "rgba(255, 255, 255, 0.08)"},
                "state": "red"
            }}""",
        )
        // Only primary default and border subtle parse; 0.08 × 255 = 20.4 gives alpha 0x14.
        assertEquals(
            BrandTheme.NEUTRAL.copy(primary = 0xFFFF8800L, borderSubtle = 0x14FFFFFFL),
            theme,
        )
        assertNull(BrandTheme.decode("""{"colour": {}}"""))
        assertNull(BrandTheme.decode("[1]"))
        assertNull(BrandTheme.decode("{"))
    }

    @Test
    fun `parseColor reads hex with and without alpha and rgba with clamped alpha`() {
        assertEquals(0xFF0E1013L, BrandTheme.parseColor(" #0E1013 "))
        assertEquals(0x14FFFFFFL, BrandTheme.parseColor("#14FFFFFF"))
        // 0.5 × 255 = 127.5 gives 0x7F, so the fraction is dropped, not rounded.
        assertEquals(0x7FFF0000L, BrandTheme.parseColor("rgba(255, 0, 0, 0.5)"))
        // Alpha above 1 clamps to FF and below 0 to 00.
        assertEquals(0xFF000000L, BrandTheme.parseColor("rgba(0,0,0,2)"))
        assertEquals(0x00010203L, BrandTheme.parseColor("rgba(1,2,3,-1)"))
        // Five hex digits, non-hex digits, rgb, three rgba values, a channel over 255 and a colour
        // name each give null.
        for (bad in listOf("#12345", "#GGGGGG", "rgb(1,2,3)", "rgba(1,2,3)", "rgba(256,0,0,1)", "red")) {
            assertNull(BrandTheme.parseColor(bad), bad)
        }
    }
}
