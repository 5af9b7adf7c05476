package com.norvetro.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvetro.shared.branding.BrandTheme

// Delete-subscription label: a clickable text that opens a confirmation dialog.
@Composable
private fun TvDeleteSubscription(
    theme: BrandTheme,
    onDelete: () -> Unit,
) {
    var showConfirm by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .tvFocusHighlight(theme, shape, Color.Transparent)
            .clickable { showConfirm = true }
            .padding(horizontal = 12.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            "Удалить подписку",
            color = toColor(theme.stateError).copy(alpha = 0.85f),
            fontSize = 14.sp,
        )
    }
    // The dialog is only in the composition while showConfirm is true. Dismissing resets the flag,
    // and the label can reopen it.
    if (showConfirm) {
        // The lambda is remembered per onDelete, so recompositions while the dialog is open pass
        // the dialog the same confirm instance. A new onDelete yields a new one.
        val confirm = remember(onDelete) {
            {
                // The dialog is closed before onDelete runs, so it is already gone even if
                // onDelete removes this composable.
                showConfirm = false
                onDelete()
            }
        }
        DeleteSubscriptionDialog(
            theme = theme,
            onConfirm = confirm,
            onDismiss = { showConfirm = false },
        )
    }
}
