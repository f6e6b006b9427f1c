/*
 * Carries a remote revision tag and modification time; either may be null.
 */
package com.alsafen.desktop.cloud

data class RemoteMeta(
    val rev: String?,
    val modifiedMillis: Long?,
)
