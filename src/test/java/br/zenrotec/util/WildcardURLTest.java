/*
 * Checks that WildcardURL splits a server address into host and port. The scheme is optional,
 * anything after the port is ignored, and a missing port gives a value of zero or less.
 */
package br.zenrotec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The client keeps host[:port] of the server URL it is started with. */
class WildcardURLTest {

    @Test
    void hostAndPort() {
        WildcardURL url = new WildcardURL("http://localhost:8080");
        assertEquals("localhost", url.getHost());
        assertEquals(8080, url.getPort());
    }

    @Test
    void pathAndQueryAreDropped() {
        // The path and the ?wsdl query after the port change neither host nor port.
        WildcardURL url = new WildcardURL("https://10.0.0.5:9090/NF-server/services/NotaSRVService?wsdl");
        assertEquals("10.0.0.5", url.getHost());
        assertEquals(9090, url.getPort());
    }

    @Test
    void noPortGivesNoPositivePort() {
        WildcardURL url = new WildcardURL("http://servidor/NF-server");
        assertEquals("servidor", url.getHost());
        // Any value of zero or less passes, so the test fixes no single marker for a missing port.
        assertTrue(url.getPort() <= 0);
    }

    @Test
    void schemeIsOptional() {
        WildcardURL url = new WildcardURL("servidor:8081");
        assertEquals("servidor", url.getHost());
        assertEquals(8081, url.getPort());
    }
}
