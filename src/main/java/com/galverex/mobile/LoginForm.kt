/*
 * Renders the sign-in form and owns all of its state as remembered MutableState holders. The Sign
 * in button launches a fresh LoginSubmit in the composition's coroutine scope and hands it the
 * holders themselves, so it can change loading, error, notice, password and the reset fields that
 * this function reads. A non-blank resetToken swaps the whole form for NewPasswordScreen, whose
 * two callbacks blank the reset fields again to bring the form back. The internal helpers at the
 * end each read or write one holder's value and nothing else.
 */
package com.galverex.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.galverex.mobile.prefs.SessionStore
import com.galverex.mobile.ui.ForgotPasswordLink
import com.galverex.mobile.ui.NewPasswordScreen
import kotlinx.coroutines.launch

/**
 * Sign-in form: username and password, sent by [LoginSubmit]. When the server asks for a new
 * password, [LoginSubmit] hands over a reset token and [NewPasswordScreen] takes the form's place.
 */
@Composable
fun LoginForm(
    sessionStore: SessionStore,
    onLoggedIn: (token: String, refreshToken: String?, username: String) -> Unit,
) {
    // Unlike the other fields, username is a delegated property, so LoginSubmit receives only its
    // String value as read when the coroutine starts and cannot clear it, while the other holders
    // are passed as MutableState.
    var username by remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val resetCurrent = remember { mutableStateOf("") }
    // Blank means the form is shown; resetCurrent is kept alongside it and handed to
    // NewPasswordScreen as currentPassword.
    val resetToken = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // The check is isNotBlank, so a token of only spaces still shows the form. Every remember call
    // above runs before this branch, so the typed username and other values survive the switch and
    // are still there when the form returns.
    if (resetToken.value.isNotBlank()) {
        NewPasswordScreen(
            tempToken = resetToken.value,
            currentPassword = resetCurrent.value,
            onDone = { message ->
                // Back to the form, which asks to sign in with the new password.
                setLoginScreenResetToken(resetToken, "")
                setLoginScreenResetCurrent(resetCurrent, "")
                password.value = ""
                setLoginScreenNotice(notice, message)
            },
            onCancel = {
                setLoginScreenResetToken(resetToken, "")
                setLoginScreenResetCurrent(resetCurrent, "")
            },
        )
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Username") },
            singleLine = true,
        )
        OutlinedTextField(
            value = loginScreenPassword(password),
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            visualTransformation = if (loginScreenShowPassword(showPassword)) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                IconButton(onClick = { showPassword.value = !showPassword.value }) { LoginPasswordVisibilityIcon(showPassword)() }
            },
            singleLine = true,
        )
        // Error and notice are independent: either line, both or neither can show, and null hides
        // it. After a password change, onDone sets notice to the message from NewPasswordScreen.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        notice.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        Button(
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading.value,
            onClick = {
                scope.launch {
                    // A new LoginSubmit is built on each tap. While loading.value is true the
                    // button is disabled and its label reads Signing in...
                    LoginSubmit(
                        sessionStore, username, onLoggedIn,
                        loading, error, notice, password, resetCurrent, resetToken,
                    ).run()
                }
            },
        ) { Text(if (loading.value) "Signing in..." else "Sign in") }
        ForgotPasswordLink()
    }
}

/**
 * Reading .value here during composition subscribes the calling composable, so it recomposes when
 * the holder changes. The setters below write the holder directly, which triggers that
 * recomposition.
 */
internal fun loginScreenPassword(password: MutableState<String>): String = password.value

internal fun loginScreenShowPassword(showPassword: MutableState<Boolean>): Boolean = showPassword.value

internal fun setLoginScreenLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

internal fun setLoginScreenError(error: MutableState<String?>, value: String?) {
    error.value = value
}

internal fun setLoginScreenNotice(notice: MutableState<String?>, value: String?) {
    notice.value = value
}

internal fun setLoginScreenResetCurrent(resetCurrent: MutableState<String>, value: String) {
    resetCurrent.value = value
}

internal fun setLoginScreenResetToken(resetToken: MutableState<String>, value: String) {
    resetToken.value = value
}
