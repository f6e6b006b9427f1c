/*
 * Lists the five actions the app can choose between at startup.
 */
package com.alsafen.desktop.cloud

enum class StartupAction {
    ONBOARDING,
    OPEN_CACHE,
    DOWNLOAD,
    OPEN_CACHE_THEN_SYNC,
    OPEN_CACHE_OFFLINE,
}
