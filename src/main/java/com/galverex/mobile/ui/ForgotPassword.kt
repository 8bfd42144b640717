/*
 * Two password-recovery composables: a link that opens a dialog to request a temporary password
 * for a username or email, and a full screen where a user signed in with a temporary password
 * picks their own. Both keep form fields in remembered Compose state and run the network call on a
 * coroutine scope tied to the composition. A busy flag disables the buttons while a request is
 * pending. Each reads an optional "message" string from the response data and falls back to fixed
 * text. The new-password screen sets a token on ApiClient before its call and sets it back to null
 * afterwards, whether the call succeeds or fails.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.ChangePasswordRequest
import com.galverex.mobile.network.ForgotPasswordRequest
import com.galverex.mobile.network.parseApiError
import kotlinx.coroutines.launch

/**
 * Shows a text button that opens the request dialog. Opening does not reset login, msg or error,
 * so reopening the dialog shows the last typed value and result.
 */
@Composable
fun ForgotPasswordLink(modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    var login by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    TextButton(onClick = { open = true }, modifier = modifier) {
        Text("Forgot password?")
    }

    if (open) {
        // Back presses and outside taps are ignored while busy, so the dialog stays open until the
        // request finishes.
        AlertDialog(
            onDismissRequest = { if (!busy) open = false },
            title = { Text("Forgot password?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Enter your username or email. We will email a temporary password to your registered email address.")
                    OutlinedTextField(
                        value = login,
                        onValueChange = { login = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Username or email") },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.None,
                            autoCorrect = false,
                            keyboardType = KeyboardType.Email,
                        ),
                        singleLine = true,
                    )
                    // Success text is green and error text uses the theme's error colour. Each
                    // line appears only while its value is non-null.
                    msg?.let { Text(it, color = Color(0xFF4ADE80), fontSize = 13.sp) }
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        if (login.isBlank()) { error = "Enter your username or email"; return@TextButton }
                        scope.launch {
                            // Clearing both messages first means a result from an earlier attempt
                            // is not shown next to the new one.
                            busy = true; error = null; msg = null
                            try {
                                val api = ApiClient.create()
                                // The login is trimmed, so " alice " is sent as "alice". A
                                // whitespace-only entry never reaches this point because isBlank
                                // rejected it above.
                                val resp = api.forgotPasswordByEmail(ForgotPasswordRequest(login.trim()))
                                @Suppress("UNCHECKED_CAST")
                                val d = resp.data as? Map<String, Any>
                                // If data is not a map, or has no string "message", the fallback
                                // text is shown. The fallback does not say whether the account
                                // exists.
                                msg = (d?.get("message") as? String)
                                    ?: "If this account exists, a temporary password has been sent to its registered email address."
                            } catch (e: Exception) { error = parseApiError(e) }
                            finally { busy = false }
                        }
                    },
                ) { Text(if (busy) "Sending..." else "Send") }
            },
            dismissButton = { TextButton(enabled = !busy, onClick = { open = false }) { Text("Cancel") } },
        )
    }
}

/**
 * After a temporary-password sign-in, the user chooses a new password.
 * The temp login issued a token; we authorize with it, change the
 * password, then report the result through onDone.
 */
@Composable
fun NewPasswordScreen(
    tempToken: String,
    currentPassword: String, // the temporary password they just used
    onDone: (message: String) -> Unit,
    onCancel: () -> Unit,
) {
    // Typed fields and the busy/error state live only in this composition. They are not passed
    // back to the caller.
    var newPw by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize().background(Color.Black).statusBarsPadding()
        .imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Set a new password", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text("You signed in with a temporary password. Choose your own password to continue.", color = Color(0xFFB8C2D6), fontSize = 14.sp)
        OutlinedTextField(value = newPw, onValueChange = { newPw = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("New password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
        OutlinedTextField(value = confirm, onValueChange = { confirm = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Confirm new password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            modifier = Modifier.fillMaxWidth(), enabled = !busy,
            onClick = {
                error = when {
                    // The rules are checked in order and the first failure wins. For example,
                    // newPw "abc" with confirm "xyz" reports the length message, not the mismatch.
                    // Length counts Kotlin String chars.
                    newPw.length < 8 -> "Use at least 8 characters for the new password"
                    newPw != confirm -> "The two passwords do not match"
                    // This is compared against the temporary password the caller passed in. A new
                    // password equal to it is refused before any request is made.
                    newPw == currentPassword -> "Choose a password that is different from the temporary one"
                    else -> null
                }
                if (error != null) return@Button
                scope.launch {
                    busy = true
                    try {
                        // The temporary token is set just for this request. The finally block sets
                        // it back to null on both success and failure, so it is not left on
                        // ApiClient after this call.
                        ApiClient.setToken(tempToken)
                        val api = ApiClient.create()
                        // The temporary password goes as the current password, paired with the
                        // validated new one.
                        val resp = api.setPasswordAfterReset(ChangePasswordRequest(currentPassword, newPw))
                        @Suppress("UNCHECKED_CAST")
                        val d = resp.data as? Map<String, Any>
                        // onDone runs inside try, before finally. The token is therefore still set
                        // while the callback runs, and busy is still true. An exception thrown by
                        // onDone would be shown as an error here.
                        onDone((d?.get("message") as? String) ?: "Password updated. Please sign in again with your new password.")
                    } catch (e: Exception) { error = parseApiError(e) }
                    finally { ApiClient.setToken(null); busy = false }
                }
            }
        ) { Text(if (busy) "Saving..." else "Save new password") }
        // Cancel is disabled while saving, so onCancel cannot fire in the middle of a request.
        TextButton(enabled = !busy, onClick = onCancel) { Text("Cancel") }
    }
}
