/*
 * Builds the archive-encryption form that sets or changes the password. Two masked single-line
 * fields write into pwd and confirm, which the caller owns. The error hints appear from the
 * tooShort and mismatch flags that the caller also supplies. Every save route goes through
 * savePwd: Enter in either field and the footer button. savePwd acts only while canSavePwd is
 * true, and then it hands only pwd to onSetPassword and sets showSet to false. The confirm value
 * is never passed on, so matching depends entirely on the caller's flags.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Два поля ввода пароля шифрования архивов с валидацией и кнопками
 * «Сохранить»/«Закрыть» («Enter» в любом поле = «Сохранить»). */
@Composable
internal fun ArchiveEncryptionPasswordFields(
    hasPassword: Boolean, pwdFocus: FocusRequester, canSavePwd: Boolean,
    onSetPassword: (String) -> Unit,
    tooShort: Boolean, mismatch: Boolean,
    pwd: MutableState<String>, showSet: MutableState<Boolean>,
    confirm: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The heading switches on hasPassword, but the fields, the checks and the save path are
        // the same in both modes.
        Text(
            if (hasPassword) DesktopStrings.t("Сменить пароль", "Change password")
            else DesktopStrings.t("Задать пароль", "Set password"),
            style = MaterialTheme.typography.titleLarge)
        // Only this field gets pwdFocus, so when the caller requests focus, the cursor lands on
        // the first password field.
        OutlinedTextField(value = pwd.value, onValueChange = { pwd.value = it },
            label = { Text(DesktopStrings.t("Пароль", "Password")) },
            supportingText = { ArchiveEncryptionTooShortText(tooShort) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true, isError = tooShort,
            modifier = Modifier.fillMaxWidth().focusRequester(pwdFocus).enterToConfirm(canSavePwd) {
                // savePwd re-checks canSavePwd itself, so a save started with Enter cannot go
                // through while the input is invalid.
                savePwd(canSavePwd, onSetPassword, pwd, showSet)
            })
        OutlinedTextField(value = confirm.value, onValueChange = { confirm.value = it },
            label = { Text(DesktopStrings.t("Подтвердите пароль", "Confirm password")) },
            supportingText = { ArchiveEncryptionMismatchText(mismatch) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true, isError = mismatch,
            modifier = Modifier.fillMaxWidth().enterToConfirm(canSavePwd) {
                savePwd(canSavePwd, onSetPassword, pwd, showSet)
            })
        // Closing only hides the form through showSet. It calls nothing and leaves the pwd and
        // confirm text unchanged.
        GlassDialogFooter(
            onClose = { showSet.value = false },
            confirm = { ArchiveEncryptionConfirmButton(canSavePwd, onSetPassword, pwd, showSet) },
        )
    }
}

/** Minimum length of an archive password (as the PIN's minimum). */
internal const val ARCHIVE_PASSWORD_MIN_LENGTH = 4

@Composable
internal fun ArchiveEncryptionTooShortText(tooShort: Boolean) {
    // The limit is interpolated into both languages, so a change to ARCHIVE_PASSWORD_MIN_LENGTH
    // updates the hint text as well.
    if (tooShort) Text(DesktopStrings.t("Не короче $ARCHIVE_PASSWORD_MIN_LENGTH символов", "At least $ARCHIVE_PASSWORD_MIN_LENGTH characters"))
}

@Composable
internal fun ArchiveEncryptionMismatchText(mismatch: Boolean) {
    if (mismatch) Text(DesktopStrings.t("Пароли не совпадают", "Passwords do not match"))
}

@Composable
internal fun RowScope.ArchiveEncryptionConfirmButton(
    canSavePwd: Boolean, onSetPassword: (String) -> Unit, pwd: MutableState<String>, showSet: MutableState<Boolean>,
) {
    // enabled mirrors canSavePwd, and savePwd checks the same flag again, so the button and both
    // Enter paths share one gate.
    GlassFilledButton(onClick = { savePwd(canSavePwd, onSetPassword, pwd, showSet) }, enabled = canSavePwd) {
        Text(DesktopStrings.save())
    }
}

/** Hands the typed password on when [canSavePwd] and closes the dialog. */
internal fun savePwd(canSavePwd: Boolean, onSetPassword: (String) -> Unit, pwd: MutableState<String>, showSet: MutableState<Boolean>) {
    // This guard is needed because the Enter handlers call savePwd directly. For example, with
    // canSavePwd false nothing is handed on and the form stays open.
    if (!canSavePwd) return
    onSetPassword(pwd.value)
    // The form is hidden only after onSetPassword returns. If the callback throws, showSet stays
    // true.
    showSet.value = false
}
