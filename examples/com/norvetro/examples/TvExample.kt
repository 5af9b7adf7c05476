/*
 * Runs the TV layout as a desktop application: one 1280×720 window shows TvScreen. TvScreen reads
 * tunnel, subscription and selection state from a single remembered AppModel and sends each user
 * action back to it through ScreenActions. The model is started once, with no deep link, when the
 * composition first runs. Closing the window shuts the model down before the application exits.
 */
package com.norvetro.examples

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.norvetro.desktop.AppModel
import com.norvetro.desktop.DesktopBrand
import com.norvetro.desktop.DesktopBrandAssets
import com.norvetro.ui.ScreenActions
import com.norvetro.ui.TvScreen

/**
 * The TV host's part and no more: TvScreen in a 1280×720 window, driven by AppModel as Main
 * drives PhoneScreen.
 */
fun main() {
    val brand = DesktopBrand.brand
    application {
        val appModel = remember { AppModel() }
        val brandVisuals = remember { DesktopBrandAssets.visuals() }
        // Unit as the key runs start once for the application's lifetime, not again on each
        // recomposition.
        LaunchedEffect(Unit) { appModel.start(null) }

        Window(
            onCloseRequest = {
                appModel.shutdown()
                exitApplication()
            },
            state = rememberWindowState(size = DpSize(1280.dp, 720.dp)),
            title = brand.name,
        ) {
            val actions = ScreenActions(
                onToggle = appModel::toggle,
                onServerSelected = appModel::selectServer,
                onDeleteSubscription = appModel::deleteSubscription,
                onOpenSite = if (brand.siteUrl.isNotBlank()) appModel::openSite else null,
                onOpenUrl = appModel::openUrl,
                onSubmitSubscriptionUrl = appModel::submitManualUrl,
            )
            TvScreen(
                visuals = brandVisuals,
                brandName = brand.name,
                siteUrl = brand.siteUrl,
                state = appModel.tunnelState,
                subscription = appModel.subscriptionState,
                selectedRemarks = appModel.selectedRemarks,
                nowUnixSeconds = System.currentTimeMillis() / 1000,
                actions = actions,
            )
        }
    }
}
