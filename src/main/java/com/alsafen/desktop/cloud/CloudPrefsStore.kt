/*
 * Persists cloud connection settings and sync bookkeeping in one properties file in the desktop
 * data folder, and resolves the Dropbox app key from a bundled resource or a developer's
 * local.properties. Every mutator reloads that file, changes a few keys and rewrites the whole
 * file, so keys owned by other methods survive. The two password keys pass through SecretProps on
 * both write and read. save may first refresh a Dropbox access token over the network.
 */
package com.alsafen.desktop.cloud

import com.alsafen.desktop.platform.DesktopPaths
import com.alsafen.desktop.platform.SecretProps
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties

/**
 * The key is sanitized so that a value with stray whitespace or punctuation compares equal to a
 * saved one. The result is "" when the resource or the key is missing.
 */
fun builtInDropboxAppKey(): String = sanitizeDropboxAppKey(builtInProperty("DROPBOX_APP_KEY"))

/** [key] from the bundled alsafen-desktop.properties; "" on any failure. */
internal fun builtInProperty(key: String): String =
    runCatching {
        // A null contextClassLoader ends the chain in "" rather than failing, and a missing
        // resource or key does the same via orEmpty.
        Thread.currentThread().contextClassLoader
            ?.getResourceAsStream("alsafen-desktop.properties")
            ?.use {
                val p = Properties()
                p.load(it)
                p.getProperty(key).orEmpty()
            }.orEmpty()
    }.getOrDefault("")

/** Where a developer's local.properties may stand, relative to the start folder. */
internal fun localPropertiesCandidates() = listOf(
    Paths.get("local.properties"),
    Paths.get("../local.properties"),
    Paths.get(System.getProperty("user.dir"), "local.properties"),
    Paths.get(System.getProperty("user.dir"), "../local.properties"),
)

/**
 * Examples: a built-in "" gives true for any saved key. A built-in "k1" gives false with saved
 * "k1" or "", and true with saved "k2".
 */
fun shouldShowOwnDropboxAppKey(
    savedKey: String,
    builtIn: String = builtInDropboxAppKey(),
): Boolean {
    val saved = sanitizeDropboxAppKey(savedKey)
    // Поле своего ключа показываем, если встроенного ключа нет
    // или сохранён ключ, отличный от встроенного.
    return builtIn.isBlank() || (saved.isNotBlank() && saved != builtIn)
}

fun loadDropboxAppKeyFromLocalProperties(): String {
    // A non-blank built-in key is returned first, and the files are read only when none is
    // bundled.
    builtInDropboxAppKey().takeIf { it.isNotBlank() }?.let { return it }
    val candidates = localPropertiesCandidates()
    // Candidates are tried in list order, and the first file yielding a non-empty sanitized key
    // wins. Files without the key are skipped, while an unreadable file throws out of this
    // function.
    for (p in candidates) {
        if (!Files.exists(p)) continue
        val props = Properties()
        p.toFile().inputStream().use { input -> props.load(input) }
        val raw = props.getProperty("DROPBOX_APP_KEY").orEmpty()
        val v = sanitizeDropboxAppKey(raw)
        if (v.isNotEmpty()) return v
    }
    return ""
}

fun sanitizeDropboxAppKey(raw: String): String {
    if (raw.isBlank()) return ""
    // Literal two-character escapes such as \t typed into a value, and real tab, newline and
    // carriage-return characters, all become spaces before trimming.
    val normalized = raw
        .replace("\\t", " ")
        .replace("\\n", " ")
        .replace("\\r", " ")
        .replace('\t', ' ')
        .replace('\n', ' ')
        .replace('\r', ' ')
        .trim()
    // Only the first whitespace-separated token is kept, then every non-letter, non-digit is
    // dropped. For example, "  ab-c1" + newline + " xyz" becomes "ab-c1", then "abc1".
    val firstToken = normalized.split(Regex("\\s+")).firstOrNull().orEmpty()
    return firstToken.filter { it.isLetterOrDigit() }
}

/**
 * Credenciais do sync em properties locais.
 */
object CloudPrefsStore {

    /**
     * Chaves de segredo no disco (criptografadas ao salvar, decifradas ao ler) — os demais (URL,
     * usuário, tokens OAuth, pasta) ficam em claro.
     */
    internal val SECRET_KEYS = listOf("cloud_password", "archive_password")

    /**
     * Creates the data folder on every call, so each read and write here works from a fresh
     * install, although the file itself may still be absent.
     */
    private fun prefsFile(): Path {
        val dir = DesktopPaths.dataDir()
        if (!Files.exists(dir)) Files.createDirectories(dir)
        return dir.resolve("desktop-cloud.properties")
    }

    fun load(): CloudConnectionPrefs {
        val file = prefsFile()
        // Without a saved file, every field takes the CloudConnectionPrefs default except the app
        // key, which is looked up from the bundled or local properties.
        if (!Files.exists(file)) {
            return CloudConnectionPrefs(
                dropboxAppKey = loadDropboxAppKeyFromLocalProperties(),
            )
        }
        val props = Properties()
        Files.newInputStream(file).use { props.load(it) }

        // Migra segredos ainda em claro para cifrado no disco; falha ao regravar é ignorada.
        val codec = SecretProps.defaultCodec()
        // When migrate reports a change, the file is rewritten with the encoded secrets. A failed
        // rewrite is swallowed, and the in-memory values are still used below.
        if (SecretProps.migrate(props, SECRET_KEYS, codec)) {
            runCatching {
                Files.newOutputStream(file).use { props.store(it, "Alsafen Desktop cloud") }
            }
        }

        val provider = when (props.getProperty("provider", "webdav").lowercase()) {
            "dropbox" -> CloudProvider.DROPBOX
            "folder" -> CloudProvider.FOLDER
            else -> CloudProvider.WEBDAV
        }
        // Numeric fields that fail to parse become 0. A stored app key that sanitizes to blank is
        // replaced by the bundled or local one.
        return CloudConnectionPrefs(
            provider = provider,
            serverUrl = props.getProperty("server_url", "https://webdav.yandex.ru"),
            username = props.getProperty("username", ""),
            cloudPassword = SecretProps.read(props, "cloud_password", codec),
            archivePassword = SecretProps.read(props, "archive_password", codec),
            yandexClientId = props.getProperty("yandex_client_id", ""),
            dropboxAccessToken = props.getProperty("dropbox_access_token", ""),
            dropboxRefreshToken = props.getProperty("dropbox_refresh_token", ""),
            dropboxAppKey = sanitizeDropboxAppKey(props.getProperty("dropbox_app_key", ""))
                .ifBlank { loadDropboxAppKeyFromLocalProperties() },
            dropboxExpiresAtMillis = props.getProperty("dropbox_expires_at", "0").toLongOrNull() ?: 0L,
            folderPath = props.getProperty("folder_path", ""),
        )
    }

    fun lastSyncMillis(): Long =
        loadProps().getProperty("last_sync_millis", "0").toLongOrNull() ?: 0L

    /**
     * Rótulo da última transferência registrada. Vazio se nunca transferiu.
     */
    fun lastTransferKind(): String =
        loadProps().getProperty("last_transfer_kind", "")

    /**
     * Epoch-ms do lastModified do arquivo remoto na última transferência registrada. 0 = nenhuma.
     */
    fun lastRemoteModMillis(): Long =
        loadProps().getProperty("last_remote_mod_millis", "0").toLongOrNull() ?: 0L

    /** Registra uma transferência concluída. [rev] = rev remoto pós-operação; vazio remove o salvo. */
    fun markTransfer(kind: String, remoteMod: Long, status: String, rev: String? = null) {
        val props = loadProps()
        // A null or blank rev deletes the stored last_remote_rev, unlike setLastRemoteRev, which
        // ignores blanks. last_sync_millis gets this call's wall-clock time, independent of
        // remoteMod.
        if (rev.isNullOrBlank()) props.remove("last_remote_rev") else props.setProperty("last_remote_rev", rev)
        val now = System.currentTimeMillis()
        props.setProperty("last_sync_millis", now.toString())
        props.setProperty("last_remote_mod_millis", remoteMod.toString())
        props.setProperty("last_transfer_kind", kind)
        props.setProperty("last_sync_status", status)
        val file = prefsFile()
        Files.newOutputStream(file).use { props.store(it, "Alsafen Desktop cloud") }
    }

    /** Epoch-ms da última edição local marcada. 0 = nenhuma. */
    fun localEditMillis(): Long =
        loadProps().getProperty("local_edit_millis", "0").toLongOrNull() ?: 0L

    fun markLocalEdit(ms: Long = System.currentTimeMillis()) {
        val props = loadProps()
        props.setProperty("local_edit_millis", ms.toString())
        val file = prefsFile()
        Files.newOutputStream(file).use { props.store(it, "Alsafen Desktop cloud") }
    }

    /** Rev remoto salvo; null se ausente ou vazio. */
    fun lastRemoteRev(): String? = loadProps().getProperty("last_remote_rev")?.takeIf { it.isNotBlank() }

    fun setLastRemoteRev(rev: String?) {
        // Null or blank input leaves any stored rev untouched; among these methods only
        // markTransfer can remove it.
        if (rev.isNullOrBlank()) return
        val props = loadProps()
        props.setProperty("last_remote_rev", rev)
        val file = prefsFile()
        Files.newOutputStream(file).use { props.store(it, "Alsafen Desktop cloud") }
    }

    /**
     * Hora (epoch-ms local, `System.currentTimeMillis`) do último check de mudança remota marcado.
     */
    fun lastCheckMillis(): Long =
        loadProps().getProperty("last_check_millis", "0").toLongOrNull() ?: 0L

    fun markChecked(ms: Long = System.currentTimeMillis()) {
        val props = loadProps()
        props.setProperty("last_check_millis", ms.toString())
        val file = prefsFile()
        Files.newOutputStream(file).use { props.store(it, "Alsafen Desktop cloud") }
    }

    /** Rev remoto do snapshot de cache. */
    fun cacheRemoteRev(): String? =
        loadProps().getProperty("cache_remote_rev")?.takeIf { it.isNotBlank() }

    /** Mtime remoto do snapshot de cache (epoch-ms). */
    fun cacheRemoteMod(): Long =
        loadProps().getProperty("cache_remote_mod", "0").toLongOrNull() ?: 0L

    /**
     * A blank rev removes cache_remote_rev, while mod is always written, so a null remote leaves
     * no rev and mod 0.
     */
    fun setCacheRemote(rev: String?, mod: Long) {
        val props = loadProps()
        if (rev.isNullOrBlank()) props.remove("cache_remote_rev") else props.setProperty("cache_remote_rev", rev)
        props.setProperty("cache_remote_mod", mod.toString())
        val file = prefsFile()
        Files.newOutputStream(file).use { props.store(it, "Alsafen Desktop cloud") }
    }

    /** Há conexão de cloud completa (provider + credenciais mínimas). */
    fun isCloudConfigured(p: CloudConnectionPrefs = load()): Boolean = when (p.provider) {
        // A refresh token alone is enough for Dropbox. WebDAV needs a URL plus a username or
        // password, and FOLDER needs just a path.
        CloudProvider.DROPBOX -> p.dropboxAccessToken.isNotBlank() || p.dropboxRefreshToken.isNotBlank()
        CloudProvider.WEBDAV -> p.serverUrl.isNotBlank() &&
            (p.username.isNotBlank() || p.cloudPassword.isNotBlank())
        CloudProvider.FOLDER -> p.folderPath.isNotBlank()
    }

    fun markStatus(status: String) {
        val props = loadProps()
        props.setProperty("last_sync_status", status)
        val file = prefsFile()
        Files.newOutputStream(file).use { props.store(it, "Alsafen Desktop cloud") }
    }

    fun lastSyncStatus(): String = loadProps().getProperty("last_sync_status", "")

    /**
     * A missing file yields empty Properties, so getters fall back to their defaults and mutators
     * start from scratch.
     */
    private fun loadProps(): Properties {
        val file = prefsFile()
        val props = Properties()
        if (Files.exists(file)) {
            Files.newInputStream(file).use { props.load(it) }
        }
        return props
    }

    fun save(prefs: CloudConnectionPrefs) {
        // Renova o access token do Dropbox se ausente ou a menos de 1 min de expirar.
        var toSave = prefs
        // A refresh happens only when both a refresh token and an app key are present.
        // needsRefresh is true for a blank access token or an expiry in [1, now + 60 s). Example:
        // with now at 1,000,000 and expiry at 1,030,000 it refreshes, while an expiry of 0 never
        // triggers it by itself.
        if (prefs.provider == CloudProvider.DROPBOX) {
            val appKey = prefs.dropboxAppKey.trim().ifBlank {
                loadDropboxAppKeyFromLocalProperties()
            }
            val refresh = prefs.dropboxRefreshToken.trim()
            val soon = System.currentTimeMillis() + 60_000L
            if (refresh.isNotEmpty() && appKey.isNotEmpty()) {
                val needsRefresh = prefs.dropboxAccessToken.isBlank() ||
                    (prefs.dropboxExpiresAtMillis in 1L until soon)
                if (needsRefresh) {
                    // A failed refresh yields null, and the prefs are then saved as passed without
                    // any error being raised.
                    DesktopDropboxOAuth.refreshAccessToken(appKey, refresh).getOrNull()?.let { tokens ->
                        toSave = prefs.withDropboxTokens(tokens, appKey)
                    }
                }
            }
        }
        // Starting from the existing file keeps bookkeeping keys such as last_sync_millis and
        // cache_remote_rev, which this method never sets.
        val props = loadProps()
        props.setProperty("provider", toSave.provider.name.lowercase())
        props.setProperty("server_url", toSave.serverUrl)
        props.setProperty("username", toSave.username)
        // Segredos sempre cifrados no disco; demais campos (URL, usuário, tokens OAuth, pasta) em claro.
        val codec = SecretProps.defaultCodec()
        SecretProps.write(props, "cloud_password", toSave.cloudPassword, codec)
        SecretProps.write(props, "archive_password", toSave.archivePassword, codec)
        props.setProperty("yandex_client_id", toSave.yandexClientId)
        props.setProperty("dropbox_access_token", toSave.dropboxAccessToken)
        props.setProperty("dropbox_refresh_token", toSave.dropboxRefreshToken)
        props.setProperty("dropbox_app_key", sanitizeDropboxAppKey(toSave.dropboxAppKey))
        props.setProperty("dropbox_expires_at", toSave.dropboxExpiresAtMillis.toString())
        props.setProperty("folder_path", toSave.folderPath)
        val file = prefsFile()
        Files.newOutputStream(file).use { props.store(it, "Alsafen Desktop cloud") }
    }

    /**
     * Limpa os tokens do Dropbox (app key permanece) e salva.
     */
    fun clearDropboxTokens(prefs: CloudConnectionPrefs): CloudConnectionPrefs {
        // With the refresh token blanked, save skips the network refresh and just writes empty
        // tokens with expiry 0, keeping the app key.
        val next = prefs.copy(
            dropboxAccessToken = "",
            dropboxRefreshToken = "",
            dropboxExpiresAtMillis = 0L,
        )
        save(next)
        return next
    }
}
