package com.ralrirex;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.CineStandIn;

/** The stand-in of stubs/ on port 443, started once for the test JVM, with a hosts file of its own. */
final class StandIn {
    static Path hosts;
    static HttpsServer server;

    static synchronized void start() throws Exception {
        if (server != null) return;
        hosts = Files.createTempFile("stand-in", ".hosts");
        server = CineStandIn.start(443, hosts);
    }

    static void hosts(String lines) throws IOException {
        Files.writeString(hosts, lines);
    }
}
