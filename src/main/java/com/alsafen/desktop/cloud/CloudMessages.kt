/*
 * Supplies status and error texts for cloud sync operations. Each function passes a Russian and an
 * English variant to DesktopStrings.t, which picks one by the app language. Nothing is cached,
 * since every call evaluates DesktopStrings.t again. Parameters such as sizes, paths, URLs and
 * HTTP codes are spliced into both variants before the choice.
 */
package com.alsafen.desktop.cloud

import com.alsafen.desktop.ui.DesktopStrings

/**
 * Пользовательские тексты облака зависят от выбранного языка приложения.
 */
object CloudMessages {

    fun connectingDropbox() = DesktopStrings.t("Подключение к Dropbox…", "Connecting to Dropbox…")
    fun checkingSyncFile() = DesktopStrings.t("Проверка файла sync…", "Checking sync file…")
    fun checkingWebDav() = DesktopStrings.t("Проверка WebDAV…", "Checking WebDAV…")
    fun done() = DesktopStrings.t("Готово", "Done")
    fun downloadingDropbox() = DesktopStrings.t("Скачивание из Dropbox…", "Downloading from Dropbox…")
    fun downloadingCloud() = DesktopStrings.t("Скачивание из облака…", "Downloading from cloud…")

    /**
     * There are two overloads: this one takes already formatted read and total amounts, and the
     * one below takes only the read amount, for when no total is passed.
     */
    fun downloadingProgress(read: String, total: String) =
        DesktopStrings.t("Скачивание… $read / $total", "Downloading… $read / $total")
    fun downloadingProgress(read: String) = DesktopStrings.t("Скачивание… $read", "Downloading… $read")
    fun downloaded() = DesktopStrings.t("Скачано", "Downloaded")

    fun preparingUpload() = DesktopStrings.t("Подготовка загрузки…", "Preparing upload…")
    fun uploadingDropbox(size: String) = DesktopStrings.t("Загрузка в Dropbox… $size", "Uploading to Dropbox… $size")
    fun uploadingCloud(size: String) = DesktopStrings.t("Загрузка в облако… $size", "Uploading to cloud… $size")
    fun sendingFile() = DesktopStrings.t("Отправка файла…", "Sending file…")
    fun uploaded() = DesktopStrings.t("Загружено", "Uploaded")

    /**
     * The Dropbox variant and the generic one below both tell the user to sync from the phone
     * first, because the remote file at path is absent.
     */
    fun dropboxMissing(path: String) =
        DesktopStrings.t(
            "В Dropbox нет $path — сначала синхронизируйте телефон",
            "$path not found in Dropbox — sync from the phone first",
        )

    fun cloudMissing(path: String) =
        DesktopStrings.t(
            "В облаке нет $path — сначала синхронизируйте телефон",
            "$path not found in the cloud — sync from the phone first",
        )

    fun dropboxTooLarge() =
        DesktopStrings.t(
            "Файл слишком большой для простой загрузки Dropbox",
            "File is too large for a simple Dropbox upload",
        )

    fun dropboxBadToken() =
        DesktopStrings.t(
            "Dropbox: неверный или просроченный токен (войдите снова)",
            "Dropbox: invalid or expired token (sign in again)",
        )

    fun dropboxNoScope() =
        DesktopStrings.t(
            "Dropbox: нет прав files.content (проверьте приложение)",
            "Dropbox: missing files.content permission (check the app)",
        )

    /**
     * The code is shown verbatim, so cloudAuthFailed(401) yields "Cloud sign-in failed (HTTP 401)"
     * in English.
     */
    fun cloudAuthFailed(code: Int) =
        DesktopStrings.t("Ошибка входа в облако (HTTP $code)", "Cloud sign-in failed (HTTP $code)")

    fun cloudNoSpace(code: Int) =
        DesktopStrings.t("Нет места в облаке (HTTP $code)", "Not enough cloud storage (HTTP $code)")

    fun folderMissing(url: String) =
        DesktopStrings.t(
            "Папка на сервере не найдена и не создана: $url. Проверьте адрес или создайте папку вручную.",
            "Folder not found on the server and could not be created: $url. Check the address or create it manually.",
        )

    /**
     * The hint embeds a placeholder server and login path for NextCloud, and the Russian text uses
     * Russian placeholders in the same positions.
     */
    fun notWebDav(code: Int) =
        DesktopStrings.t(
            "По этому адресу нет WebDAV (HTTP $code). Для NextCloud: https://сервер/remote.php/dav/files/ЛОГИН/Alsafen",
            "No WebDAV at this address (HTTP $code). For NextCloud: https://server/remote.php/dav/files/USER/Alsafen",
        )
}
