/*
 * Starts the desktop app. It takes a deep link from the command-line arguments and, if another
 * instance is already running, hands the link to it and exits. Otherwise it opens one Compose
 * window driven by AppModel, and deep links that arrive later through SingleInstance are passed to
 * that model. Closing the window shuts the model down, closes SingleInstance and then exits.
 */
package com.norvetro.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.norvetro.ui.PhoneScreen
import com.norvetro.ui.ScreenActions
import java.awt.Dimension
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

fun main(args: Array<String>) {
    val brand = DesktopBrand.brand
    // Only the first argument that starts with the brand scheme followed by "://" is used,
    // ignoring case. The value is null when no argument matches.
    val startupDeepLink = args.firstOrNull {
        it.startsWith("${brand.deepLinkScheme}://", ignoreCase = true)
    }
    val singleInstance = SingleInstance(DesktopPaths.dataDir)
    // Another instance is already running: it receives the deep link and this one exits.
    if (singleInstance.forwardIfRunning(startupDeepLink)) return

    application {
        val appModel = remember { AppModel() }
        val brandVisuals = remember { DesktopBrandAssets.visuals() }
        val windowIcon =
            remember { DesktopBrandAssets.windowIcon()?.let { BitmapPainter(it) } }
        val windowState =
            rememberWindowState(size = DpSize(430.dp, 860.dp))

        // Keyed on Unit, so this runs once while the application composition lives. Registration
        // runs before start, and listening for forwarded links begins only after start returns.
        LaunchedEffect(Unit) {
            DeepLinkRegistration.ensure(brand, appModel::log)
            appModel.start(startupDeepLink)
            singleInstance.listen { url ->
                CoroutineScope(Dispatchers.Swing).launch {
                    appModel.handleDeepLink(url)
                }
            }
        }

        Window(
            onCloseRequest = {
                appModel.shutdown()
                singleInstance.close()
                exitApplication()
            },
            state = windowState,
            title = brand.name,
            icon = windowIcon,
        ) {
            // Keeps the window from being resized below 380 by 700.
            window.minimumSize = Dimension(380, 700)
            val actions = ScreenActions(
                onToggle = appModel::toggle,
                onServerSelected = appModel::selectServer,
                onDeleteSubscription = appModel::deleteSubscription,
                onOpenSite = if (brand.siteUrl.isNotBlank()) appModel::openSite else null,
                onOpenUrl = appModel::openUrl,
                onSubmitSubscriptionUrl = appModel::submitManualUrl,
            )
            // The current time is read only when this content recomposes, not on a timer.
            val nowSec = System.currentTimeMillis() / 1000
            PhoneScreen(
                visuals = brandVisuals,
                brandName = brand.name,
                siteUrl = brand.siteUrl,
                state = appModel.tunnelState,
                subscription = appModel.subscriptionState,
                selectedRemarks = appModel.selectedRemarks,
                nowUnixSeconds = nowSec,
                actions = actions,
                maxCardWidth = 400.dp,
            )
        }
    }
}
