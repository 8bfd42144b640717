package com.galverex.mobile

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/** How long after the first back press a second one closes the app. */
private const val EXIT_WINDOW_MS = 2_000L

/**
 * While [enabled], the first back press only warns; a second one within [EXIT_WINDOW_MS] finishes
 * the Activity.
 */
@Composable
fun PressBackAgainToExit(enabled: Boolean) {
    val context = LocalContext.current
    var lastPressAt by remember { mutableStateOf(0L) }
    BackHandler(enabled = enabled) {
        val now = System.currentTimeMillis()
        if (now - lastPressAt < EXIT_WINDOW_MS) {
            (context as? Activity)?.finish()
        } else {
            lastPressAt = now
            Toast.makeText(context, "Press back again to exit", Toast.LENGTH_SHORT).show()
        }
    }
}
