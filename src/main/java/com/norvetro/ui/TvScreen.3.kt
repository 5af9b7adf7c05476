package com.norvetro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvetro.shared.branding.BrandTheme
import com.norvetro.shared.subscription.SubscriptionServer

/**
 * Selection is tracked by remarks rather than by index, so it survives reordering of the list; an
 * empty list highlights nothing.
 */
@Composable
private fun ServerListPane(
    theme: BrandTheme,
    servers: List<SubscriptionServer>,
    selectedRemarks: String,
    locked: Boolean,
    onServerSelected: (String) -> Unit,
    modifier: Modifier,
) {
    // Falls back to the first server when nothing matches the selected remarks.
    val selected = servers.firstOrNull { it.remarks == selectedRemarks } ?: servers.firstOrNull()
    Pane(theme, modifier) {
        Column(modifier = Modifier.fillMaxSize()) {
            Text(
                text = "Серверы",
                color = theme.textTitle.toColor(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            // While locked, rows are disabled and the subtitle shows the switching state instead
            // of the ordering hint.
            Text(
                text = if (locked) "Переключение…" else "Первый в списке — самый быстрый",
                modifier = Modifier.padding(top = 2.dp, bottom = 12.dp),
                color = theme.textBody.toColor(),
                fontSize = 14.sp,
            )
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Remarks double as the lazy-list key and the selection id, so two servers with
                // equal remarks would collide: Compose rejects duplicate keys, and the fallback
                // match picks only the first.
                items(servers, key = { it.remarks }) { server ->
                    ServerRow(
                        theme = theme,
                        server = server,
                        selected = server == selected,
                        enabled = !locked,
                        onClick = { onServerSelected(server.remarks) },
                    )
                }
            }
        }
    }
}
