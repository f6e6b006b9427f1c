/*
 * Sync backends; CloudPrefsStore saves lowercase names, loading unknowns as WEBDAV.
 */
package com.alsafen.desktop.cloud

enum class CloudProvider { WEBDAV, DROPBOX, FOLDER }
