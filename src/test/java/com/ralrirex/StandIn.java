/*
 * Starts CineStandIn once per JVM on port 443 with an empty temporary hosts file and panel folder;
 * tests then rewrite the hosts file through hosts, which the server rereads on every request.
 */
package com.ralrirex;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.CineStandIn;

/**
 * The stand-in of stubs/ on port 443, started once for the test JVM (the tests that use it run in
 * Robolectric's one sandbox), with a hosts file and a panel folder of its own.
 */
final class StandIn {
    static Path hosts;
    static Path panel;
    static HttpsServer server;

    static synchronized void start() throws Exception {
        if (server != null) return;
        hosts = Files.createTempFile("stand-in", ".hosts");
        panel = Files.createTempDirectory("stand-in-panel");
        server = CineStandIn.start(443, hosts, panel);
    }

    static void hosts(String lines) throws IOException {
        Files.writeString(hosts, lines);
    }
}
