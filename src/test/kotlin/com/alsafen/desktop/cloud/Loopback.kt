/*
 * Starts helper server processes for the tests and returns only once they accept connections on
 * 127.0.0.1. freePort lets the OS choose an unused loopback port; start runs the command with all
 * output in a temp log and polls that port.
 */
package com.alsafen.desktop.cloud

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/** Servers on 127.0.0.1 that the cloud tests start: a free port, and a process that waits until it listens. */
internal object Loopback {
    /**
     * The probe socket closes at once, so the port is free again, though another process could
     * take it before the server binds.
     */
    fun freePort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    fun start(port: Int, vararg command: String): Process {
        val log = File.createTempFile("loopback-", ".log")
        val process = ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(log).start()
        // Polls every 200 ms for up to 60 s; if the process dies first, its log goes into the
        // error.
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            check(process.isAlive) { "${command.first()} stopped: ${log.readText()}" }
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return process
            Thread.sleep(200)
        }
        process.destroy()
        error("${command.first()} did not listen on $port: ${log.readText()}")
    }
}
