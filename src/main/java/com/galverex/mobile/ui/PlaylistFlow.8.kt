package com.galverex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun TransitionDurationSlider(value: Float, onValueChange: (Float) -> Unit) {
  val seconds = value.coerceIn(0.5f, 10f)
  Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text(
      text = "Duration: ${"%.1f".format(seconds)} s",
      style = MaterialTheme.typography.bodyMedium,
    )
    Slider(
      value = seconds,
      onValueChange = { onValueChange(it.coerceIn(0.5f, 10f)) },
      valueRange = 0.5f..10f,
      steps = 18,
    )
  }
}

// Short lengths keep one decimal; longer ones are rounded to whole seconds.
private fun formatPlayLength(ms: Long): String {
  // Rounds half up to whole seconds, so 59,600 ms gives 60 and shows "1:00" rather than "59 s".
  val seconds = (ms + 500) / 1000
  return when {
    ms < 10_000L -> "%.1f s".format(ms / 1000.0)
    seconds < 60L -> "$seconds s"
    else -> "%d:%02d".format(seconds / 60, seconds % 60)
  }
}

internal fun mediaOptionSummary(entry: PlaylistMediaEntry): String {
  val parts = mutableListOf<String>()
  parts += when {
    // Video is checked first, so a video also flagged animated reads "Full length".
    entry.mediaType.equals("video", ignoreCase = true) ->
      entry.mediaDurationMs?.let { "Full length · ${formatPlayLength(it)}" } ?: "Full length"
    entry.animated -> entry.mediaDurationMs?.let { "Animation · ${formatPlayLength(it)}" } ?: "Full animation"
    else -> "${entry.durationSeconds}s"
  }
  if (entry.muted) {
    parts += "Muted"
  }
  if (entry.fitToScreen) {
    parts += "Fit to screen"
  }
  // A transition value missing from the options list still shows as "Transition".
  if (entry.transitionType != "none") {
    parts += playlistTransitionOptions.firstOrNull { it.value == entry.transitionType }?.label ?: "Transition"
  }
  return parts.joinToString(" · ")
}
