package com.alsafen.desktop

import java.nio.file.Files
import java.nio.file.Path

/**
 * One throw-away home folder for the whole test JVM: DesktopPaths resolves its data folder once, from user.home,
 * so every test that touches app data calls [TestHome.init] before anything else.
 */
object TestHome {
    val dir: Path by lazy {
        Files.createTempDirectory("alsafen-test-home").also { System.setProperty("user.home", it.toString()) }
    }

    fun init(): Path = dir
}
