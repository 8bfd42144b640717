/*
 * Supplies a playlist transition picker: a fixed catalog of transition options and two Compose
 * controls that show them. TransitionOptionList draws the catalog as grouped radio rows and
 * reports the chosen value string, while TransitionDurationSlider picks a length in seconds
 * between 0.5 and MAX_TRANSITION_SECONDS. Neither composable holds state of its own, so the caller
 * keeps the current value and duration and passes them back in.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Order matters because the list prints a group heading wherever an entry's group differs from the
 * entry before it. Entries of one group must stay adjacent, or that heading repeats.
 */
internal val playlistTransitionOptions: List<TransitionOption> =
    listOf(
        TransitionOption("none", "None", "Basic"),
        TransitionOption("fade", "Fade", "Basic"),
        TransitionOption("crossfade", "Crossfade", "Basic"),
        TransitionOption("dissolve", "Dissolve", "Basic"),
        TransitionOption("dip_to_black", "Dip to black", "Basic"),
        TransitionOption("dip_to_white", "Dip to white", "Basic"),
        TransitionOption("slide_left", "Slide left", "Slide & push"),
        TransitionOption("slide_right", "Slide right", "Slide & push"),
        TransitionOption("slide_up", "Slide up", "Slide & push"),
        TransitionOption("slide_down", "Slide down", "Slide & push"),
        TransitionOption("push_left", "Push left", "Slide & push"),
        TransitionOption("push_right", "Push right", "Slide & push"),
        TransitionOption("push_up", "Push up", "Slide & push"),
        TransitionOption("push_down", "Push down", "Slide & push"),
        TransitionOption("diagonal_tl", "Diagonal (top-left)", "Slide & push"),
        TransitionOption("diagonal_tr", "Diagonal (top-right)", "Slide & push"),
        TransitionOption("whip_pan_left", "Whip pan left", "Slide & push"),
        TransitionOption("whip_pan_right", "Whip pan right", "Slide & push"),
        TransitionOption("wipe_left", "Wipe left", "Wipe & reveal"),
        TransitionOption("wipe_right", "Wipe right", "Wipe & reveal"),
        TransitionOption("wipe_up", "Wipe up", "Wipe & reveal"),
        TransitionOption("wipe_down", "Wipe down", "Wipe & reveal"),
        TransitionOption("curtain_open", "Curtain open reveal", "Wipe & reveal"),
        TransitionOption("iris_open", "Iris reveal (circle)", "Wipe & reveal"),
        TransitionOption("clock_wipe", "Clock wipe", "Wipe & reveal"),
        TransitionOption("venetian_blinds", "Venetian blinds", "Wipe & reveal"),
        TransitionOption("zoom_in", "Zoom in", "Zoom & motion"),
        TransitionOption("zoom_out", "Zoom out", "Zoom & motion"),
        TransitionOption("zoom_blur", "Zoom blur", "Zoom & motion"),
        TransitionOption("expand", "Expand", "Zoom & motion"),
        TransitionOption("shrink", "Shrink", "Zoom & motion"),
        TransitionOption("spin_in", "Spin in", "Zoom & motion"),
        TransitionOption("roll", "Roll transition", "Zoom & motion"),
        TransitionOption("flip_horizontal", "Flip horizontal", "Zoom & motion"),
        TransitionOption("flip_vertical", "Flip vertical", "Zoom & motion"),
        TransitionOption("graphic_match", "Graphic match", "Zoom & motion"),
        TransitionOption("defocus", "Defocus transition", "Lens & film"),
        TransitionOption("tilt_shift_blur", "Tilt shift blur", "Lens & film"),
        TransitionOption("lens_flare", "Lens flare pass", "Lens & film"),
        TransitionOption("light_leak", "Light leak", "Lens & film"),
        TransitionOption("film_burn", "Film burn", "Lens & film"),
        TransitionOption("glitch", "Glitch", "Lens & film"),
    )

/**
 * A row is checked only when selected equals its value exactly, so a selected string that matches
 * no entry leaves every button unchecked.
 */
@Composable
internal fun TransitionOptionList(
    selected: String,
    onSelect: (String) -> Unit,
) {
    // Caps the list at 360 dp, so taller content scrolls inside the Column instead of stretching
    // the surrounding layout.
    Box(modifier = Modifier.heightIn(max = 360.dp)) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // Emits a heading at index 0 and at every group change. For example, slide_left at
            // index 6 follows dip_to_black in Basic, so the Slide & push heading goes there with
            // 10 dp of top padding.
            playlistTransitionOptions.forEachIndexed { index, option ->
                if (index == 0 || playlistTransitionOptions[index - 1].group != option.group) {
                    Text(
                        text = option.group,
                        modifier =
                            Modifier.padding(
                                top = if (index == 0) 0.dp else 10.dp,
                                bottom = 2.dp,
                            ),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                // The whole row is clickable so that tapping the label also selects the option.
                // The RadioButton's own onClick sends the same value.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(option.value) }
                            .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    RadioButton(
                        selected = selected == option.value,
                        onClick = { onSelect(option.value) },
                    )
                    Text(
                        text = option.label,
                        modifier = Modifier.padding(start = 4.dp),
                    )
                }
            }
        }
    }
}

/**
 * The caller owns durationSeconds, so the slider only moves once the caller stores what
 * onDurationChange reports and passes it back.
 */
@Composable
internal fun TransitionDurationSlider(
    durationSeconds: Float,
    onDurationChange: (Float) -> Unit,
) {
    // Clamping affects only what is shown. For example, 12f displays and positions as 10.0 s, and
    // the caller's value stays unchanged until the user drags.
    val clamped = durationSeconds.coerceIn(0.5f, MAX_TRANSITION_SECONDS)
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // format with no locale argument uses the default locale, so the decimal separator can be
        // a comma.
        Text(
            text = "Duration: ${"%.1f".format(clamped)} s",
            style = MaterialTheme.typography.bodyMedium,
        )
        // With 18 steps, the 9.5 s range splits into 19 intervals of 0.5 s, so snapped values run
        // 0.5, 1.0, up to 10.0. The clamp in onValueChange keeps reported values inside the same
        // bounds.
        Slider(
            value = clamped,
            onValueChange = { onDurationChange(it.coerceIn(0.5f, MAX_TRANSITION_SECONDS)) },
            valueRange = 0.5f..MAX_TRANSITION_SECONDS,
            steps = 18,
        )
    }
}

/**
 * Upper bound shared by the clamp and the slider range. Since steps stays 18, changing it alters
 * the step size: 5f gives 4.5 / 19, about 0.24 s. A value below 0.5f would make coerceIn throw.
 */
const val MAX_TRANSITION_SECONDS = 10f
