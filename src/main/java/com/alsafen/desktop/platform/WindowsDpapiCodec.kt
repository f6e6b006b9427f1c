/*
 * Encrypts and decrypts strings with the current Windows user's DPAPI key by launching a
 * PowerShell script for each uncached call. protect and unprotect check two shared caches first,
 * then fall back to protectRaw and unprotectRaw. Those pass Base64 text to runPs, which starts the
 * process and reads its output. Any exception, timeout, non-zero exit or empty output becomes
 * null.
 */
package com.alsafen.desktop.platform

import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Windows-native encryption via DPAPI (`ProtectedData.Protect`, CurrentUser
 * scope). Only DPAPI ciphertext (bound to the logged-in Windows user) is
 * returned for storage. Shells out to Windows' built-in PowerShell, used
 * purely as a crypto bridge, with inputs piped over stdin so no secret ever
 * appears in a process command line.
 */
object WindowsDpapiCodec : SecretCodec {

    override val id = "dpapi"

    /**
     * Evaluated once on first read; it is false off Windows, on any exception, or when the round
     * trip returns a different string.
     */
    val available: Boolean by lazy {
        if (!System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)) {
            false
        } else runCatching {
            val sample = "probe"
            val enc = protectRaw(sample) ?: return@runCatching false
            unprotectRaw(enc) == sample
        }.getOrDefault(false)
    }

    private val encCache = java.util.concurrent.ConcurrentHashMap<String, String>()
    private val decCache = java.util.concurrent.ConcurrentHashMap<String, String>()

    // Every DPAPI call spawns powershell, so results are memoized in both
    // directions (plaintext -> ciphertext and ciphertext -> plaintext).
    override fun protect(plain: String): String? {
        encCache[plain]?.let { return it }
        val enc = protectRaw(plain) ?: return null
        // Filling both maps lets a later unprotect of this ciphertext return without launching a
        // process.
        encCache[plain] = enc
        decCache[enc] = plain
        return enc
    }

    /**
     * Inside getOrPut's lambda, the return exits unprotect with null, so failures are never cached
     * and are retried on the next call.
     */
    override fun unprotect(stored: String): String? =
        decCache.getOrPut(stored) { unprotectRaw(stored) ?: return null }

    private fun protectRaw(plain: String): String? {
        // The plaintext is sent as Base64 of its UTF-8 bytes, which the script turns back into
        // bytes with FromBase64String.
        val b64 = Base64.getEncoder().encodeToString(plain.toByteArray(Charsets.UTF_8))
        val script = "\$ErrorActionPreference='Stop';" +
            "Add-Type -AssemblyName System.Security;" +
            "\$in=[Console]::In.ReadToEnd().Trim();" +
            "\$s=[System.Security.Cryptography.DataProtectionScope]::CurrentUser;" +
            "\$b=[Convert]::FromBase64String(\$in);" +
            "[Console]::Out.Write([Convert]::ToBase64String([System.Security.Cryptography.ProtectedData]::Protect(\$b,\$null,\$s)))"
        return runPs(script, b64)
    }

    private fun unprotectRaw(stored: String): String? {
        val script = "\$ErrorActionPreference='Stop';" +
            "Add-Type -AssemblyName System.Security;" +
            "\$in=[Console]::In.ReadToEnd().Trim();" +
            "\$s=[System.Security.Cryptography.DataProtectionScope]::CurrentUser;" +
            "\$b=[Convert]::FromBase64String(\$in);" +
            "[Console]::Out.Write([Convert]::ToBase64String([System.Security.Cryptography.ProtectedData]::Unprotect(\$b,\$null,\$s)))"
        val b64 = runPs(script, stored) ?: return null
        // The script writes the decrypted bytes as Base64; a decoding error yields null rather
        // than an exception.
        return runCatching { String(Base64.getDecoder().decode(b64), Charsets.UTF_8) }.getOrNull()
    }

    private fun runPs(script: String, stdin: String): String? = runCatching {
        val p = ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script,
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // Closing stdin here ends the input, so the script's ReadToEnd can finish.
        p.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(stdin) }
        // Stdout is drained on another thread, so a full output pipe cannot stall the process
        // while waitFor blocks.
        val outF = java.util.concurrent.CompletableFuture.supplyAsync {
            p.inputStream.bufferedReader(Charsets.UTF_8).readText().trim()
        }
        if (!p.waitFor(20, TimeUnit.SECONDS)) { p.destroyForcibly(); null }
        else {
            val out = outF.get(20, TimeUnit.SECONDS)
            if (p.exitValue() != 0 || out.isEmpty()) null else out
        }
    }.getOrNull()
}
