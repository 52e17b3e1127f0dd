/*
 * Checks CineDns.lookup under Robolectric, using the shared StandIn both as a hosts list of names
 * the system resolver cannot know and as the HTTPS server behind /dns-query. Cases that need that
 * resolver register their own /dns-query handler, to count requests or to fail them, and remove it
 * in finally so the next case starts clean.
 */
package com.ralrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CineStandIn;

/** CineDns, the system resolver first, then DNS over HTTPS through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CineDnsTest {
    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
        // The .test domain is reserved, so these names can only come from the StandIn's list.
        StandIn.hosts("127.0.0.7 stand-in-only.test\n127.0.0.8 second-resolver.test\n");
    }

    private static String address(String name) throws UnknownHostException {
        List<InetAddress> addresses = CineDns.lookup(name);
        // Each name must yield exactly one address.
        assertEquals(1, addresses.size());
        return addresses.get(0).getHostAddress();
    }

    @Test
    public void systemResolverFirstThenResolverCachedByTtl() throws Exception {
        assertTrue(CineDns.lookup("localhost").get(0).isLoopbackAddress());
        AtomicInteger asked = new AtomicInteger();
        CineStandIn resolver = new CineStandIn(StandIn.hosts, StandIn.panel);
        StandIn.server.createContext("/dns-query", exchange -> { asked.incrementAndGet(); resolver.handle(exchange); });
        try {
            // Mixed case, then lower case, with a single request between them: names are compared
            // case-insensitively and the first answer is cached.
            assertEquals("127.0.0.7", address("Stand-In-Only.test"));
            assertEquals("127.0.0.7", address("stand-in-only.test"));
            assertEquals(1, asked.get());
        } finally {
            StandIn.server.removeContext("/dns-query");
        }
    }

    @Test
    public void secondResolverAnswersWhenTheFirstFails() throws Exception {
        // Every /dns-query request fails with 500, so the expected address must come from the
        // second resolver.
        StandIn.server.createContext("/dns-query", exchange -> { exchange.sendResponseHeaders(500, -1); exchange.close(); });
        try {
            assertEquals("127.0.0.8", address("second-resolver.test"));
        } finally {
            StandIn.server.removeContext("/dns-query");
        }
    }

    @Test
    public void unknownAndInvalidNamesAreRefused() {
        UnknownHostException unknown = assertThrows(UnknownHostException.class, () -> CineDns.lookup("missing.test"));
        assertEquals("Não foi possível localizar missing.test", unknown.getMessage());
        // An illegal character, a label that starts or ends with a hyphen, and an empty label are
        // each refused with the invalid-domain message.
        for (String invalid : new String[] {"bad_name!.example", "-edge.test", "edge-.test", "dots..test"}) {
            assertEquals("Domínio inválido", assertThrows(UnknownHostException.class, () -> CineDns.lookup(invalid)).getMessage());
        }
    }
}
