/*
 * Opens a sync archive file and decides whether its backup may be shown unlocked. open reads the
 * file and decrypts it when BackupCrypto reports it as encrypted. readZip then unpacks the ZIP
 * into a SyncArchiveBundle, and open checks the archive's desktop pass against the public key and
 * the backup hash. The archive's own pass is tried first, then a fallback pass, and a block in
 * PassRevocationStore turns an otherwise valid verdict into a refusal. Errors from reading,
 * decrypting and unzipping come back as Failed rather than being thrown, and Locked results still
 * carry the backup JSON.
 */
package com.alsafen.desktop.sync

import com.alsafen.desktop.crypto.BackupCrypto
import com.alsafen.desktop.crypto.BackupCryptoException
import com.alsafen.desktop.license.DesktopKeyLicense
import com.alsafen.desktop.ui.DesktopStrings
import com.alsafen.desktoppass.DesktopPass
import com.alsafen.desktoppass.DesktopPassVerdict
import com.alsafen.desktoppass.DesktopPassVerifier
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipInputStream

object SyncArchiveOpener {

    /**
     * The fallback default is evaluated on each call that omits it. If reading the current license
     * throws, the default is null, so no fallback is tried.
     */
    fun open(
        path: Path,
        password: String,
        publicKeyB64: String,
        /** Pass текущей лицензии на ПК — используется, если pass из архива не подошёл. */
        fallbackPassJson: String? =
            runCatching { DesktopKeyLicense.currentPassJson() }.getOrNull(),
    ): OpenSyncResult {
        // Any read error, such as a missing file, ends here as Failed, with the exception message
        // inside the text.
        val raw = try {
            Files.readAllBytes(path)
        } catch (e: Exception) {
            return OpenSyncResult.Failed(
                DesktopStrings.t(
                    "Не удалось прочитать файл: ${e.message}",
                    "Could not read file: ${e.message}",
                ),
            )
        }

        // wasEncrypted is judged from the raw bytes and stored in the bundle, so callers can tell
        // how the file was kept.
        val wasEncrypted = BackupCrypto.isEncrypted(raw)
        val zipBytes = try {
            if (wasEncrypted) {
                // An empty password is rejected before decrypt is called, which gives a specific
                // prompt instead of a crypto error.
                if (password.isEmpty()) {
                    return OpenSyncResult.Failed(
                        DesktopStrings.t(
                            "Архив зашифрован — введите пароль из настроек телефона",
                            "Archive is encrypted — enter the password from phone settings",
                        ),
                    )
                }
                BackupCrypto.decrypt(raw, password)
            } else {
                raw
            }
        } catch (e: BackupCryptoException) {
            // Each BackupCryptoException reason maps to its own localized message. Any other
            // exception falls to the next catch, which uses that exception's message or a generic
            // one.
            val msg = when (e.reason) {
                BackupCryptoException.Reason.WRONG_PASSWORD ->
                    DesktopStrings.t("Неверный пароль архива", "Wrong archive password")
                BackupCryptoException.Reason.NO_PASSWORD ->
                    DesktopStrings.t("Нужен пароль архива", "Archive password required")
                BackupCryptoException.Reason.CORRUPT ->
                    DesktopStrings.t(
                        "Файл повреждён или это не Alsafen sync",
                        "File is corrupt or not a Alsafen sync",
                    )
            }
            return OpenSyncResult.Failed(msg)
        } catch (e: Exception) {
            return OpenSyncResult.Failed(
                e.message ?: DesktopStrings.t("Ошибка расшифровки", "Decryption error"),
            )
        }

        // ZIP parsing errors become Failed. An archive that parses but has no backup.json is
        // caught by the blank check below instead.
        val bundle = try {
            readZip(zipBytes, wasEncrypted)
        } catch (e: Exception) {
            return OpenSyncResult.Failed(
                DesktopStrings.t(
                    "Не удалось открыть ZIP: ${e.message}",
                    "Could not open ZIP: ${e.message}",
                ),
            )
        }

        // isBlank also rejects a backup.json that holds only whitespace. readZip leaves the text
        // empty when no entry named backup.json exists.
        if (bundle.backupJson.isBlank()) {
            return OpenSyncResult.Failed(
                DesktopStrings.t("В архиве нет backup.json", "backup.json is missing from the archive"),
            )
        }

        // Without a key no pass can be verified, so the archive opens Locked, but the backup text
        // is still passed along.
        if (publicKeyB64.isBlank()) {
            return OpenSyncResult.Locked(
                DesktopStrings.t(
                    "Нет DESKTOP_PASS_PUBLIC_KEY_B64 — задайте ключ в local.properties",
                    "DESKTOP_PASS_PUBLIC_KEY_B64 is missing — set it in local.properties",
                ),
                bundle.backupJson,
            )
        }

        // A missing desktop_pass.json is parsed as an empty string. Whatever parse returns,
        // including null, goes to verify, and that verdict drives everything below.
        val pass = DesktopPass.parse(bundle.desktopPassJson.orEmpty())
        var verdict = DesktopPassVerifier.verify(pass, publicKeyB64, bundle.payloadSha256)

        // Отозванный на ПК ключ из архива не даёт доступа.
        val revoked = (verdict == DesktopPassVerdict.OK || verdict == DesktopPassVerdict.PAYLOAD_MISMATCH) &&
            pass != null && runCatching { PassRevocationStore.default.isBlocked(pass) }.getOrDefault(false)

        // PAYLOAD_MISMATCH counts as usable just like OK. Revocation is checked only for these two
        // verdicts, and a lookup that throws counts as not blocked.
        val usable =
            !revoked &&
                (verdict == DesktopPassVerdict.OK || verdict == DesktopPassVerdict.PAYLOAD_MISMATCH)

        // Pass из ZIP не прошёл — пробуем ключ с ПК.
        if (!usable && fallbackPassJson != null) {
            // The fallback runs before the revoked message is chosen. A valid, unblocked pass from
            // the PC therefore unlocks even when the archive's own pass is revoked. It is verified
            // against this archive's backup hash.
            val fallbackPass = DesktopPass.parse(fallbackPassJson)
            if (fallbackPass != null) {
                val fv = DesktopPassVerifier.verify(fallbackPass, publicKeyB64, bundle.payloadSha256)
                val fbRevoked = runCatching { PassRevocationStore.default.isBlocked(fallbackPass) }.getOrDefault(false)
                if (!fbRevoked && (fv == DesktopPassVerdict.OK || fv == DesktopPassVerdict.PAYLOAD_MISMATCH)) {
                    // This Unlocked carries no warning text, even when fv is PAYLOAD_MISMATCH,
                    // unlike the archive-pass branch below.
                    return OpenSyncResult.Unlocked(bundle, fallbackPass)
                }
            }
        }

        // This is reached only when no fallback unlocked. A revoked pass always has verdict OK or
        // PAYLOAD_MISMATCH, so this check must come before the when below, which would otherwise
        // unlock it.
        if (revoked) {
            return OpenSyncResult.Locked(
                DesktopStrings.t(
                    "Ключ Pro перенесён на другое устройство или отозван. " +
                        "Активируйте ключ на телефоне и синхронизируйте.",
                    "The Pro key was moved to another device or revoked. " +
                        "Activate the key on the phone and sync.",
                ),
                bundle.backupJson,
            )
        }

        // Each remaining verdict maps to one result. OK and PAYLOAD_MISMATCH unlock with the
        // archive's pass, and the mismatch adds a warning. The other verdicts lock and keep the
        // backup text.
        return when (verdict) {
            DesktopPassVerdict.OK ->
                OpenSyncResult.Unlocked(bundle, pass!!)
            DesktopPassVerdict.PAYLOAD_MISMATCH ->
                OpenSyncResult.Unlocked(
                    bundle,
                    pass!!,
                    DesktopStrings.t(
                        "Снимок изменён на ПК после последней синхронизации телефона",
                        "Snapshot was changed on PC after the phone's last sync",
                    ),
                )
            // A MALFORMED verdict shows the shared text from NoPassMessage rather than its own
            // message.
            DesktopPassVerdict.MALFORMED ->
                OpenSyncResult.Locked(NoPassMessage.text(), bundle.backupJson)
            DesktopPassVerdict.BAD_SIGNATURE ->
                OpenSyncResult.Locked(
                    DesktopStrings.t("Подпись квитанции неверна.", "Pass signature is invalid."),
                    bundle.backupJson,
                )
            DesktopPassVerdict.EXPIRED_PASS ->
                OpenSyncResult.Locked(
                    DesktopStrings.t(
                        "Квитанция Pro протухла. На телефоне снова залейте sync в облако.",
                        "Pro pass has expired. Upload sync to the cloud from the phone again.",
                    ),
                    bundle.backupJson,
                )
            DesktopPassVerdict.EXPIRED_PRO ->
                OpenSyncResult.Locked(
                    DesktopStrings.t(
                        "Pro на телефоне истёк. Продлите подписку и синхронизируйте.",
                        "Pro on the phone has expired. Renew it and sync.",
                    ),
                    bundle.backupJson,
                )
        }
    }

    /**
     * Reads each entry once, in stream order, and skips directory entries. Entries are matched by
     * their last path segment, so folder/backup.json counts too. If two entries share a matched
     * name, the later one overwrites the earlier.
     */
    private fun readZip(zipBytes: ByteArray, wasEncrypted: Boolean): SyncArchiveBundle {
        var backupJson = ""
        var desktopPassJson: String? = null
        val otherEntries = linkedMapOf<String, ByteArray>()

        ZipInputStream(zipBytes.inputStream()).use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                if (entry.isDirectory) {
                    zis.closeEntry()
                    continue
                }
                // readBytes stops at the end of the current entry, because ZipInputStream reports
                // end of stream per entry.
                val bytes = zis.readBytes()
                val name = entry.name
                val bare = name.substringAfterLast('/')
                when (bare) {
                    "backup.json" -> backupJson = String(bytes, Charsets.UTF_8)
                    "desktop_pass.json" -> {
                        desktopPassJson = String(bytes, Charsets.UTF_8)
                        // The pass JSON is also kept in otherEntries under its full name, while
                        // backup.json is not.
                        otherEntries[name] = bytes
                    }
                    else -> otherEntries[name] = bytes
                }
                zis.closeEntry()
            }
        }

        // The hash is taken over the decoded backup text, and that is the value open checks the
        // pass against. It is computed even when backupJson is empty.
        return SyncArchiveBundle(
            backupJson = backupJson,
            desktopPassJson = desktopPassJson,
            otherEntries = otherEntries,
            wasEncrypted = wasEncrypted,
            payloadSha256 = DesktopPass.sha256HexUtf8(backupJson),
        )
    }
}
