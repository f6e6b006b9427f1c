package com.alsafen.desktop.sync

/** Action to take in response to a heartbeat. */
enum class HeartbeatAction {
    KEEP,
    REVOKE,
}
