/*
 * Shows a modal help dialog with setup steps for one cloud sync provider. CloudSyncHelpDialog
 * picks a title and a body text from the provider, plus a flag that marks a WebDAV setup as Yandex
 * Disk. It then renders both in a bounded card with a close button. Each body comes from a private
 * function that hands a Russian and an English variant to DesktopStrings.t. The Dropbox body also
 * depends on whether builtInDropboxAppKey() returns a non-blank key.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.alsafen.desktop.cloud.CloudProvider
import com.alsafen.desktop.cloud.builtInDropboxAppKey

/**
 * The dialog holds no state of its own. The caller shows it and hides it again in onDismiss.
 * isYandexWebDav is read only when provider is WEBDAV, and ignored for DROPBOX and FOLDER.
 */
@Composable
fun CloudSyncHelpDialog(
    provider: CloudProvider,
    isYandexWebDav: Boolean = false,
    onDismiss: () -> Unit,
) {
    // Both `when` blocks are used as values, so Kotlin requires them to cover every CloudProvider
    // entry. Adding a provider needs a branch here and in the text selection below.
    val title = when (provider) {
        CloudProvider.DROPBOX -> "Dropbox"
        // Yandex Disk is a variant of WebDAV here. For example, WEBDAV with isYandexWebDav = true
        // gives the Yandex title and yandexHelp(), while WEBDAV with false gives "WebDAV" and
        // webDavHelp().
        CloudProvider.WEBDAV -> if (isYandexWebDav) DesktopStrings.t("Яндекс.Диск", "Yandex Disk") else "WebDAV"
        CloudProvider.FOLDER -> DesktopStrings.t("Папка (Syncthing)", "Folder (Syncthing)")
    }
    // The branch order differs from the title block, but each provider still maps to its matching
    // help function.
    val text = when (provider) {
        CloudProvider.DROPBOX -> dropboxHelp()
        CloudProvider.FOLDER -> folderHelp()
        CloudProvider.WEBDAV -> if (isYandexWebDav) yandexHelp() else webDavHelp()
    }

    // A dismiss request from the dialog window and the Close button both call the same onDismiss
    // callback.
    Dialog(onDismissRequest = onDismiss) {
        // The card is between 400 and 560 dp wide and at most 520 dp tall, so long help texts must
        // scroll instead of growing the card.
        GlassCard(
            Modifier
                .widthIn(min = 400.dp, max = 560.dp)
                .heightIn(max = 520.dp),
        ) {
            // Title, scrollable help text and a close button
            Column(Modifier.padding(20.dp)) {
                Text(title)
                Spacer(Modifier.height(12.dp))
                // weight(1f, fill = false) lets the text take only as much of the leftover height
                // as it needs. In the capped 520 dp card, a long text such as the Yandex help is
                // clipped to the space between the title and the button and scrolls. Without the
                // weight, it could push the Close button out of view.
                Text(
                    text,
                    Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                )
                Spacer(Modifier.height(12.dp))
                // The button is aligned to the end of the column, which is the right edge in a
                // left-to-right layout.
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                    Text(DesktopStrings.t("Закрыть", "Close"))
                }
            }
        }
    }
}

/**
 * A blank or whitespace-only built-in key counts as no key. In that case the user gets the steps
 * for registering their own Dropbox app.
 */
private fun dropboxHelp(): String =
    if (builtInDropboxAppKey().isNotBlank()) {
        dropboxHelpBuiltIn()
    } else {
        dropboxHelpOwnApp()
    }

/**
 * With a built-in key, the user only signs in and allows access. The text points to the
 * Alsafen/Alsafen_sync.zip file that the phone also uses.
 */
private fun dropboxHelpBuiltIn(): String = DesktopStrings.t(
    "1. Нажмите «Войти через Dropbox…» — откроется браузер.\n\n" +
        "2. Войдите в свой аккаунт Dropbox и нажмите «Разрешить».\n\n" +
        "3. Вернитесь в Alsafen и нажмите «Скачать и открыть».\n\n" +
        "Файл в вашем Dropbox: папка Alsafen → Alsafen_sync.zip (тот же, что у телефона).",
    "1. Click «Sign in with Dropbox…» — your browser opens.\n\n" +
        "2. Sign in to your Dropbox account and click «Allow».\n\n" +
        "3. Return to Alsafen and click «Download and open».\n\n" +
        "The file in your Dropbox: folder Alsafen → Alsafen_sync.zip (same as the phone).",
)

/**
 * Without a built-in key, the steps cover creating an app, the three file permissions to grant,
 * and a loopback redirect URI. They also cover pasting the app's key before signing in. The text
 * states the resulting file path under the app's folder.
 */
private fun dropboxHelpOwnApp(): String = DesktopStrings.t(
    "1. Откройте консоль Dropbox и создайте Scoped app (или используйте существующее).\n\n" +
        "2. Permissions: files.metadata.read, files.content.read, files.content.write → Submit.\n\n" +
        "3. Settings → OAuth 2 → Redirect URIs: добавьте http://127.0.0.1 (localhost для десктопа) → Add.\n\n" +
        "4. Скопируйте App key из Settings.\n\n" +
        "5. Вставьте App key и нажмите «Войти через Dropbox…». Откроется системный браузер — разрешите доступ.\n\n" +
        "6. Файл: Приложения → ваше приложение → Alsafen → Alsafen_sync.zip.\n\n" +
        "Токен обновляется автоматически.",
    "1. Open the Dropbox console and create a Scoped app (or reuse an existing one).\n\n" +
        "2. Permissions: files.metadata.read, files.content.read, files.content.write → Submit.\n\n" +
        "3. Settings → OAuth 2 → Redirect URIs: add http://127.0.0.1 (localhost for desktop) → Add.\n\n" +
        "4. Copy the App key from Settings.\n\n" +
        "5. Paste the App key and tap “Sign in with Dropbox…”. The system browser opens — allow access.\n\n" +
        "6. File path: Apps → your app → Alsafen → Alsafen_sync.zip.\n\n" +
        "The token refreshes automatically.",
)

/**
 * Generic WebDAV text that describes the Test, Download and open, Sync, Upload and Download
 * actions, and a rule that the newer modification time wins.
 */
private fun webDavHelp(): String = DesktopStrings.t(
    "1. Укажите адрес WebDAV-сервера (например, Nextcloud или NAS).\n\n" +
        "2. Введите логин и пароль. Для проверки нажмите «Проверить».\n\n" +
        "3. «Скачать и открыть» создаст/откроет Alsafen_sync.zip на сервере.\n\n" +
        "4. «Синхр.» сравнивает даты и загружает более новую копию. «В облако» / «Скачать» — принудительная передача.\n\n" +
        "При конфликте побеждает более новая версия по времени изменения.",
    "1. Enter the WebDAV server URL (e.g. Nextcloud or a NAS).\n\n" +
        "2. Enter login and password. Tap “Test” to verify.\n\n" +
        "3. “Download and open” creates/opens Alsafen_sync.zip on the server.\n\n" +
        "4. “Sync” compares dates and pulls the newer copy. “Upload” / “Download” force a transfer.\n\n" +
        "On conflict, the newer modification time wins.",
)

/**
 * Yandex text with two alternatives: an OAuth token placed in the password field with an empty
 * login, or an app password with the full email as login.
 */
private fun yandexHelp(): String = DesktopStrings.t(
    "Режим OAuth (рекомендуется):\n\n" +
        "1. Нажмите «Создать OAuth-приложение» (oauth.yandex.ru) с правами cloud_api:disk.read и cloud_api:disk.write.\n\n" +
        "2. Скопируйте Client ID в поле ниже, нажмите «Получить токен» — в браузере разрешите доступ.\n\n" +
        "3. Адрес: https://webdav.yandex.ru. Логин оставьте пустым, в «Пароль / OAuth» вставьте токен (y0_…).\n\n" +
        "4. «Проверить», затем «Скачать и открыть». Файл появится в папке Alsafen на Диске.\n\n" +
        "Режим WebDAV (пароль приложения):\n\n" +
        "1. На id.yandex.ru создайте пароль приложения «Файлы (WebDAV)».\n\n" +
        "2. Укажите полный email и этот пароль (не пароль от аккаунта).\n\n" +
        "3. Для надёжной загрузки Яндекс предпочитает OAuth-токен в поле пароля.",
    "OAuth mode (recommended):\n\n" +
        "1. Tap “Create OAuth app” (oauth.yandex.ru) with cloud_api:disk.read and cloud_api:disk.write.\n\n" +
        "2. Paste the Client ID below, tap “Get token” — allow access in the browser.\n\n" +
        "3. URL: https://webdav.yandex.ru. Leave login empty; put the token (y0_…) in “Password / OAuth”.\n\n" +
        "4. “Test”, then “Download and open”. The file appears in the Alsafen folder on Disk.\n\n" +
        "WebDAV mode (app password):\n\n" +
        "1. On id.yandex.ru create an app password for “Files (WebDAV)”.\n\n" +
        "2. Enter your full email and that password (not the account password).\n\n" +
        "3. For reliable uploads Yandex prefers an OAuth token in the password field.",
)

/**
 * Folder text for tools that sync a shared directory. It describes writing through a temporary
 * file and then renaming it, and handling sync-conflict copies by letting the user choose one.
 */
private fun folderHelp(): String = DesktopStrings.t(
    "Подходит для Syncthing, общей сетевой папки или любой программы, которая сама синхронизирует папку между устройствами.\n\n" +
        "1. На ПК выберите папку, которую синхронизирует Syncthing (или другая программа).\n\n" +
        "2. На телефоне в Alsafen: Настройки → Облачная синхронизация → «Папка» → выберите ту же синхронизируемую папку.\n\n" +
        "3. Alsafen пишет туда Alsafen_sync.zip: сначала во временный файл .syncthing.Alsafen_sync.zip.tmp (Syncthing его не передаёт), затем переименовывает.\n\n" +
        "4. Если Syncthing создал Alsafen_sync.sync-conflict-….zip (файл изменили на двух устройствах одновременно), Alsafen покажет предупреждение и даст выбрать, какую копию оставить. Вторая копия переносится в папку резервных копий.\n\n" +
        "Не синхронизируйте эту же папку одновременно через другое облако.",
    "Works with Syncthing, a network share or any tool that keeps a folder in sync between devices.\n\n" +
        "1. On the PC choose the folder that Syncthing (or another tool) syncs.\n\n" +
        "2. On the phone in Alsafen: Settings → Cloud sync → «Folder» → pick the same synced folder.\n\n" +
        "3. Alsafen writes Alsafen_sync.zip there: first to .syncthing.Alsafen_sync.zip.tmp (Syncthing does not ship it), then renames it.\n\n" +
        "4. If Syncthing creates Alsafen_sync.sync-conflict-….zip (the file changed on two devices at once), Alsafen warns you and lets you choose which copy to keep. The other copy is moved to the backup folder.\n\n" +
        "Do not sync the same folder through another cloud at the same time.",
)
