/*
 * Tests GateToken verification, GateConfig parsing and its link rules, and how AccessGate reacts
 * to a kept token and to refresh, start and poll replies served by a local TestSite. The tests
 * share one temporary directory for the gate's files, one Ed25519 key pair whose public half goes
 * into the config, and a settable wall clock starting at 1_000_000_000 ms. close shuts the gate
 * down and clears the installed global gate after each test, so the static AccessGate.allowed
 * check starts empty in the next one.
 */
package dev.visual.client.access;

import dev.visual.launcher.TestSite;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.security.KeyPair;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import static dev.visual.launcher.TestSite.await;
import static dev.visual.launcher.TestSite.base64;
import static dev.visual.launcher.TestSite.claims;
import static org.junit.jupiter.api.Assertions.*;

/** Token checks, gate configuration, and the gate's answers to refresh and start replies. */
class GateRulesTest {
    /**
     * One tuning passed to every gate built by gate(config).
     */
    static final AccessGate.Tuning FAST = new AccessGate.Tuning(Duration.ofSeconds(2), Duration.ofSeconds(2), new long[] {10, 10});

    @TempDir Path dir;
    final TestSite site = new TestSite();
    final KeyPair key = TestSite.ed25519();
    /**
     * The gate reads wall time through wall::get, so tests reach expiry by moving this value with
     * addAndGet instead of waiting, while elapsed time still comes from System::nanoTime.
     */
    final AtomicLong wall = new AtomicLong(1_000_000_000L);
    AccessGate gate;

    GateRulesTest() throws Exception {
    }

    @AfterEach
    void close() {
        if (gate != null) gate.shutdown();
        AccessGate.install(null);
        site.close();
    }

    GateConfig config() {
        // Points the gate at the test site, trusts the test key's public half and allows links
        // only under gate-link.example.
        return GateConfig.of(site.url(), base64(key.getPublic().getEncoded()), "gate-link.example", false, true);
    }

    AccessGate gate(GateConfig config) {
        gate = new AccessGate(config, dir, wall::get, System::nanoTime, FAST, () -> "session");
        return gate;
    }

    String token(long issued, long expires) throws Exception {
        // Claims carry the device id that GateStore keeps in dir, the same one the gate reads, so
        // the device check passes.
        return TestSite.token(key.getPrivate(), claims(new GateStore(dir).device(), issued, expires));
    }

    /** A new start of the gate with this token kept, until the condition holds. */
    void restartWith(String kept, BooleanSupplier until) throws InterruptedException {
        // The previous gate is shut down first so only one gate works on dir at a time.
        if (gate != null) gate.shutdown();
        new GateStore(dir).writeToken(kept);
        gate(config()).begin();
        await("gate answer", until);
    }

    GateToken.Reason reason(String token, String device, long now) {
        // Returns the Reason carried by the thrown Invalid; the test fails if verify returns
        // without throwing.
        return assertThrows(GateToken.Invalid.class, () -> GateToken.verify(token, key.getPublic(), device, now)).reason;
    }

    @Test
    void tokenVerifyNamesTheReasonOfEachRefusal() throws Exception {
        String good = TestSite.token(key.getPrivate(), claims("dev", 1000, 5000));
        assertEquals(5000, GateToken.verify(good, key.getPublic(), "dev", 2000).expires());
        assertEquals(GateToken.Reason.FORMAT, reason(null, "dev", 2000));
        assertEquals(GateToken.Reason.FORMAT, reason(good + ".x", "dev", 2000));
        assertEquals(GateToken.Reason.FORMAT, reason("a".repeat(1025), "dev", 2000));
        assertEquals(GateToken.Reason.SIGNATURE, reason(TestSite.token(TestSite.ed25519().getPrivate(), claims("dev", 1000, 5000)), "dev", 2000));
        assertEquals(GateToken.Reason.DEVICE, reason(good, "other", 9000));
        // Expiry is exclusive: at now equal to expires, 5000, the token is already EXPIRED.
        assertEquals(GateToken.Reason.EXPIRED, reason(good, "dev", 5000));
        // Issued at 1000, the token is tolerated up to SKEW_MS early; one millisecond earlier than
        // that, at 1000 - SKEW_MS - 1, it is FUTURE.
        assertEquals(GateToken.Reason.FUTURE, reason(good, "dev", 1000 - GateToken.SKEW_MS - 1));
        // Zero lifetime (issued 1000, expires 1000) and a lifetime one millisecond over
        // MAX_LIFETIME_MS are both refused as CLAIMS.
        assertEquals(GateToken.Reason.CLAIMS, reason(TestSite.token(key.getPrivate(), claims("dev", 1000, 1000)), "dev", 2000));
        assertEquals(GateToken.Reason.CLAIMS, reason(TestSite.token(key.getPrivate(),
                claims("dev", 1000, 1000 + GateToken.MAX_LIFETIME_MS + 1)), "dev", 2000));
        assertEquals(GateToken.Reason.CLAIMS, reason(TestSite.token(key.getPrivate(), "{\"v\":2}"), "dev", 2000));
        // signedBy accepts the token at 9000, past its 5000 expiry, so it checks signature and
        // device but not expiry.
        assertTrue(GateToken.signedBy(good, key.getPublic(), "dev", 9000));
        assertFalse(GateToken.signedBy(good, key.getPublic(), "other", 9000));
    }

    @Test
    void configIsOffWhenEmptyAndUnusableWhenBroken() throws Exception {
        GateConfig off = GateConfig.of("", "", "gate-link.example", false, false);
        assertFalse(off.enabled());
        // An empty URL and key turn the gate off, and a config that is off still counts as usable.
        assertTrue(off.usable());
        String k = base64(key.getPublic().getEncoded());
        assertTrue(GateConfig.of("https://g.example/", k, "", false, false).usable());
        assertFalse(GateConfig.of("http://g.example", k, "", false, false).usable());
        assertFalse(GateConfig.of("https://g.example", "", "", false, false).usable());
        // A key that can't be decoded still leaves the gate enabled.
        assertTrue(GateConfig.of("https://g.example", "broken", "", false, false).enabled());
        // Entries are trimmed, blank ones skipped and hosts matched case-insensitively; subdomains
        // pass, but a host that only ends with the same text, plain http, user info and non-URLs
        // are refused.
        GateConfig links = GateConfig.of("", "", " Gate-Link.example, ,b.example", false, false);
        assertTrue(links.linkAllowed("https://sub.gate-link.example/x"));
        assertTrue(links.linkAllowed("https://B.example"));
        assertFalse(links.linkAllowed("https://evil-gate-link.example/x"));
        assertFalse(links.linkAllowed("http://gate-link.example/x"));
        assertFalse(links.linkAllowed("https://user@gate-link.example/x"));
        assertFalse(links.linkAllowed("not a link"));
    }

    @Test
    void globalCheckFailsClosedAndABrokenBuildIsDenied() throws Exception {
        // With no gate installed, the global check answers false.
        assertFalse(AccessGate.allowed());
        AccessGate.install(gate(GateConfig.of(site.url(), "broken", "", false, true)));
        gate.begin();
        await("denied", () -> gate.status().phase() == AccessGate.Phase.DENIED);
        assertFalse(AccessGate.allowed());
        // A broken key makes the gate deny without sending a single request to the site.
        assertTrue(site.requests.isEmpty());
    }

    @Test
    void storedTokenOpensWithoutTheNetworkUntilItExpires() throws Exception {
        AccessGate first = gate(config());
        // A token valid for one hour from the current wall time.
        new GateStore(dir).writeToken(token(wall.get(), wall.get() + 3_600_000));
        AccessGate.install(first);
        first.begin();
        await("open", AccessGate::allowed);
        assertEquals(AccessGate.Phase.OPEN, first.status().phase());
        // The site saw no requests, so opening rested on the kept token alone.
        assertTrue(site.requests.isEmpty());
    }

    @Test
    void expiredTokenIsRefreshedAndARefusalOrRevocationIsHonoured() throws Exception {
        // Expired one millisecond before the current wall time.
        String expired = token(wall.get() - 10_000, wall.get() - 1);
        site.json("/api/gate/refresh", 200, "{\"status\":\"ok\",\"token\":\"" + token(wall.get(), wall.get() + 60_000) + "\"}");
        GateStore store = new GateStore(dir);
        // A 200 refresh with a fresh token opens the gate and replaces the kept token.
        restartWith(expired, () -> gate.isOpen());
        assertNotEquals(expired, store.readToken());

        // A 401 refresh drops the kept token and moves on to the start flow, which ends in
        // SUBSCRIBE.
        site.json("/api/gate/refresh", 401, "{}");
        site.json("/api/gate/start", 200, "{\"code\":\"ABCDEFGHIJKLMNOP\",\"url\":\"https://gate-link.example/x\",\"expiresIn\":600}");
        restartWith(expired, () -> gate.status().phase() == AccessGate.Phase.SUBSCRIBE);
        assertNull(store.readToken());

        // A 403 refresh is read as revocation: DENIED with the support message, and the kept token
        // cleared.
        site.json("/api/gate/refresh", 403, "{}");
        restartWith(expired, () -> gate.status().phase() == AccessGate.Phase.DENIED);
        assertEquals("Доступ отозван. Обратитесь в поддержку.", gate.status().message());
        assertNull(store.readToken());

        // A 503 refresh leaves the expired token kept for a later try, with the gate OFFLINE and
        // still closed.
        site.json("/api/gate/refresh", 503, "{}");
        restartWith(expired, () -> gate.status().phase() == AccessGate.Phase.OFFLINE);
        assertEquals(expired, store.readToken());
        assertFalse(gate.isOpen());
    }

    @Test
    void startRepliesThatAreNotTrustedLeaveTheGateClosed() throws Exception {
        // A start reply whose URL host is outside the allowed links is treated as a bad reply and
        // the gate goes OFFLINE.
        site.json("/api/gate/start", 200, "{\"code\":\"ABCDEFGHIJKLMNOP\",\"url\":\"https://evil.example/x\",\"expiresIn\":600}");
        gate(config()).begin();
        await("offline", () -> gate.status().phase() == AccessGate.Phase.OFFLINE);
        assertEquals("Сервер проверки вернул некорректный ответ.", gate.status().message());

        site.json("/api/gate/start", 200, "{\"code\":\"ABCDEFGHIJKLMNOP\",\"url\":\"https://gate-link.example/x\",\"expiresIn\":600,\"verified\":true}");
        // The polled token is signed by a different key, so it must not open the gate or be kept.
        site.json("/api/gate/poll", 200, "{\"status\":\"ok\",\"token\":\"" + TestSite.token(TestSite.ed25519().getPrivate(),
                claims(gate.deviceId(), wall.get(), wall.get() + 60_000)) + "\"}");
        gate.retry();
        await("forged token polled", () -> site.count("/api/gate/poll") >= 1);
        // Gives the gate time to handle the polled reply before asserting that it stayed closed.
        Thread.sleep(200);
        assertFalse(gate.isOpen());
        assertNull(new GateStore(dir).readToken());
        // Moving wall time forward by 601 s passes the 600 s expiresIn of the start reply, so the
        // pending code lapses and the phase becomes EXPIRED.
        wall.addAndGet(601_000);
        await("expired", () -> gate.status().phase() == AccessGate.Phase.EXPIRED);
    }
}
