/*
 * Shows two masked password fields and a submit button, with all state held locally in remembered
 * values. Each field has its own show flag, toggled by its trailing icon, which picks between no
 * transformation and PasswordVisualTransformation. The button hands both texts to onSubmit
 * unchanged. Nothing here checks them, and the fields keep their text afterwards.
 */
package com.galverex.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Current and new password, each with its own show/hide icon; [onSubmit] gets both as typed.
 */
@Composable
fun PasswordForm(onSubmit: (current: String, newPassword: String) -> Unit) {
    // These are delegated properties, so the button's lambda reads them when clicked and onSubmit
    // gets the text that is current at that moment.
    var current by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // Both flags start false, so both fields open masked; toggling one leaves the other as it is.
    val showCurrent = remember { mutableStateOf(false) }
    val showNew = remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            value = current,
            onValueChange = { current = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Current password") },
            visualTransformation = if (passwordFormShowCurrent(showCurrent)) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                IconButton(onClick = { showCurrent.value = !showCurrent.value }) { PasswordCurrentVisibilityIcon(showCurrent)() }
            },
            singleLine = true,
        )
        OutlinedTextField(
            value = newPassword,
            onValueChange = { newPassword = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("New password") },
            visualTransformation = if (passwordFormShowNew(showNew)) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                IconButton(onClick = { showNew.value = !showNew.value }) { PasswordNewVisibilityIcon(showNew)() }
            },
            singleLine = true,
        )
        // Empty, equal or mismatched values go through as typed. For example, onSubmit receives
        // two empty strings if nothing was entered.
        Button(modifier = Modifier.fillMaxWidth(), onClick = { onSubmit(current, newPassword) }) {
            Text("Update password")
        }
    }
}

/**
 * This is read during composition, so flipping a flag recomposes PasswordForm and switches that
 * field's transformation.
 */
internal fun passwordFormShowCurrent(showCurrent: MutableState<Boolean>): Boolean = showCurrent.value

internal fun passwordFormShowNew(showNew: MutableState<Boolean>): Boolean = showNew.value
