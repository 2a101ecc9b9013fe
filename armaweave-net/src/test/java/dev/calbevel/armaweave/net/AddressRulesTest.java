/*
 * Tests that address literals fall into the expected address spaces. It checks that screening
 * refuses a URL either by address-space reach or by an AddressFilter, and that a blocked port can
 * be allowed through settings. It also checks that HSTS keeps policies only from https responses
 * on domain names, and lets them lapse by max-age=0 or by time.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.load.Url;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AddressRulesTest {

    @Test
    void addressSpacesAndScreening() throws Exception {
        assertEquals(AddressSpace.LOOPBACK, AddressSpace.ofLiteral("127.0.0.9"));
        // An IPv4-mapped IPv6 literal is classed by its embedded IPv4 address.
        assertEquals(AddressSpace.LOOPBACK, AddressSpace.ofLiteral("[::ffff:127.0.0.1]"));
        assertEquals(AddressSpace.PRIVATE, AddressSpace.ofLiteral("172.20.1.1"));
        assertEquals(AddressSpace.PRIVATE, AddressSpace.ofLiteral("fd00::1"));
        assertEquals(AddressSpace.PUBLIC, AddressSpace.ofLiteral("172.32.0.1"));
        assertNull(AddressSpace.ofLiteral("example.com"));
        assertTrue(AddressSpace.PRIVATE.lessPublicThan(AddressSpace.PUBLIC));

        NetSettings s = NetSettings.defaults();
        Url local = Url.parse("http://192.168.1.2/");
        AddressRefusedException byReach = assertInstanceOf(AddressRefusedException.class,
                AddressScreening.refusal(s, local, AddressSpace.PUBLIC, null));
        assertFalse(byReach.byFilter());
        assertNull(AddressScreening.refusal(s, local, AddressSpace.PRIVATE, null));
        AddressFilter publicOnly = a -> AddressSpace.of(a) == AddressSpace.PUBLIC;
        assertTrue(((AddressRefusedException) AddressScreening.refusal(s, local, null, publicOnly)).byFilter());
        // Of the two resolved addresses, the public-only filter keeps one.
        var kept = AddressScreening.allowed("mixed", List.of(
                new java.net.InetSocketAddress(InetAddress.getByName("10.0.0.1"), 80),
                new java.net.InetSocketAddress(InetAddress.getByName("8.8.8.8"), 80)), null, publicOnly);
        assertEquals(1, kept.size());
        assertTrue(BadPorts.blocked(Url.parse("http://example.com:6667/"), s));
        // Port 6667 is blocked under the defaults but passes once withAllowedPorts names it.
        assertFalse(BadPorts.blocked(Url.parse("http://example.com:6667/"), s.withAllowedPorts(java.util.Set.of(6667))));
    }

    @Test
    void hstsPoliciesComeOnlyFromSecureDomainResponses() {
        // The array lets the test move the clock the Hsts instance reads. The later step of
        // 601_000 passing a max-age of 600 shows the clock is in milliseconds.
        long[] now = {1000};
        Hsts hsts = new Hsts(null, () -> now[0]);
        // Neither plain http nor an IP literal records a policy, as the first two checks below
        // show.
        hsts.noteResponse(Url.parse("http://plain.example/"), List.of("max-age=600"));
        hsts.noteResponse(Url.parse("https://10.0.0.1/"), List.of("max-age=600"));
        hsts.noteResponse(Url.parse("https://example.com/"), List.of("max-age=600; includeSubDomains"));
        hsts.noteResponse(Url.parse("https://only.example.org/"), List.of("max-age=600"));
        assertFalse(hsts.shouldUpgrade("plain.example"));
        assertFalse(hsts.shouldUpgrade("10.0.0.1"));
        // includeSubDomains on example.com covers a.b.example.com, while only.example.org without
        // it covers just itself.
        assertTrue(hsts.shouldUpgrade("a.b.example.com"));
        assertTrue(hsts.shouldUpgrade("only.example.org"));
        assertFalse(hsts.shouldUpgrade("sub.only.example.org"));
        // max-age=0 removes the stored policy at once.
        hsts.noteResponse(Url.parse("https://only.example.org/"), List.of("max-age=0"));
        assertFalse(hsts.shouldUpgrade("only.example.org"));
        // The clock moves from 1000 to 602000 ms, past example.com's 600 s lifetime, so its policy
        // no longer applies.
        now[0] += 601_000;
        assertFalse(hsts.shouldUpgrade("example.com"));
    }
}
