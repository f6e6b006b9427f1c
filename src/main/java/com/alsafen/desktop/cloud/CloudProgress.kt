/*
 * Holds a shared listener that ignores every phase and fraction.
 */
package com.alsafen.desktop.cloud

object CloudProgress {
    val NOOP = CloudProgressListener { _, _ -> }
}
