/*
 * This IOException reports an untrusted certificate for a host, with an optional SHA-256 string.
 */
package com.alsafen.desktop.cloud

import java.io.IOException

class UntrustedCertException(
    val host: String,
    val sha256: String?,
) : IOException("Untrusted certificate for $host")
