package com.galverex.mobile.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.graphics.toArgb

import com.galverex.mobile.network.WebsiteLinkRequest
import com.galverex.mobile.network.displayClaimApi

// Pide a la API el enlace del sitio y lo abre en una pestaña de Chrome Custom
// Tabs sin salir de la app; sin navegador compatible, cae a ACTION_VIEW.
object WebsitePricing {
    suspend fun open(context: Context, target: WebsiteLinkRequest) {
        // Network or API errors are not caught here; they reach the caller.
        val safeUrl = displayClaimApi().websiteLink(target).data.url
        launch(context, safeUrl)
    }

    fun launch(context: Context, url: String) {
        val uri = Uri.parse(url)
        val navy = NavyBlue.toArgb()
        val params = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(navy)
            .setNavigationBarColor(navy)
            .build()
        val tab = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(params)
            .setShowTitle(true)
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setUrlBarHidingEnabled(true)
            .build()
        try {
            tab.launchUrl(context, uri)
        } catch (_: ActivityNotFoundException) {
            // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
