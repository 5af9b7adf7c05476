package com.norvetro.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvetro.shared.branding.BrandTheme
import com.norvetro.shared.subscription.SubscriptionServer

/**
 * Renders one row of a lazy list. Locked rows are shown disabled and ignore clicks and focus
 * highlight.
 */
private class ServerListItem(
    private val items: List<SubscriptionServer>,
    private val selected: SubscriptionServer?,
    private val theme: BrandTheme,
    private val locked: Boolean,
    private val onServerSelected: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val server = items[index]
        // Matched by remarks, not identity. With a null selection no row is marked, and duplicate
        // names mark every matching row.
        val isSel = server.remarks == selected?.remarks
        val shape = RoundedCornerShape(14.dp)
        // Keyed on callback and server so recomposition reuses the same click object instead of
        // allocating a new one.
        val onClick = remember(onServerSelected, server) { ServerClickAction(onServerSelected, server) }

        // The highlight comes before clickable and padding, so it covers the whole padded row.
        val rowModifier = Modifier
            .fillMaxWidth()
            .tvFocusHighlight(theme, shape, toColor(theme.controls), enabled = !locked)
            .clickable(enabled = !locked, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)

        Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
            // Locked outranks selection: a locked selected row shows a disabled dot but still gets
            // the check mark.
            val dotColor = when {
                locked -> toColor(theme.textDisabled)
                isSel -> toColor(theme.primary)
                else -> toColor(theme.textDisabled)
            }
            Dot(dotColor, 12.dp)
            Text(
                text = server.remarks,
                color = when {
                    locked -> toColor(theme.textDisabled)
                    isSel -> toColor(theme.primary)
                    else -> toColor(theme.textTitle)
                },
                fontSize = 18.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).padding(horizontal = 14.dp),
            )
            if (isSel) Text("✓", color = toColor(theme.primary), fontSize = 18.sp)
        }
    }
}
