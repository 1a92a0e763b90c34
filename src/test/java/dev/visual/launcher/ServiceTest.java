/*
 * Drives the launcher's Service end to end against an in-process TestSite. Each test builds a
 * Service over a temporary root directory, using the site's URL and two freshly generated Ed25519
 * public keys, then calls the same methods the page calls and reads the JSON snapshot from
 * state(0). The constructor sets default routes for sign-in, sign-out and gate pairing. The poll
 * route signs a fresh token with the test's gate key for whatever device id the client sends. Work
 * runs on the service's own threads, so tests mostly poll with await until a phase, message or
 * flag appears. After each test, every Service in the list is shut down and then the site is
 * closed.
 */
package dev.visual.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static dev.visual.launcher.TestSite.await;
import static dev.visual.launcher.TestSite.base64;
import static org.junit.jupiter.api.Assertions.*;

/** The launcher's jobs through Service, as the page reaches them, against a test site. */
class ServiceTest {
    /**
     * The session the login route hands out; later checks compare it with the Bearer token the
     * service sends.
     */
    static final String SESSION = "session_0123456789abcdef";
    /** The test JVM's own java, the Java path the game runs with here. */
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * An asset index with no objects, so each test release carries no asset entries.
     */
    static final String NO_ASSETS = "{\"objects\":{}}";
    /**
     * Pairing reply template whose %s takes the verified flag: true in the default route, false
     * where a test needs the code and link shown first; expiresIn 600 is what keeps the expiry
     * check above 500 000 ms ahead.
     */
    static final String PAIRING = "{\"code\":\"ABCDEFGHIJKLMNOP\",\"url\":\"https://gate-link.example/s?c=ABCDEFGHIJKLMNOP\","
            + "\"expiresIn\":600,\"poll\":2,\"verified\":%s}";

    /**
     * Fresh per test, so saved sessions, settings and installed files never carry over between
     * tests, while a second Service over the same root sees what the first one stored.
     */
    @TempDir Path root;
    final TestSite site = new TestSite();
    /**
     * The public halves of these key pairs go into each Service's config; the private halves sign
     * gate tokens and published manifests.
     */
    final KeyPair gateKey = TestSite.ed25519();
    final KeyPair releaseKey = TestSite.ed25519();
    /**
     * Every Service a test starts, so close() can shut each one down even when the test fails
     * midway.
     */
    final List<Service> services = new ArrayList<>();

    ServiceTest() throws Exception {
        // Only a body carrying the password secret gets a session; otherwise 401 with an error
        // text the service is expected to show as given.
        site.route("/api/launcher/login", r -> r.body().contains("\"password\":\"secret\"")
                ? TestSite.json(200, "{\"session\":\"" + SESSION + "\",\"name\":\"Tester\"}")
                : TestSite.json(401, "{\"error\":\"Неверный пароль\"}"));
        site.json("/api/launcher/logout", 200, "{}");
        site.json("/api/gate/start", 200, PAIRING.formatted(true));
        // the one place where the subscription is paid: a token the test signs with its own gate key
        site.route("/api/gate/poll", r -> {
            // The poll body is JSON with a device field, and the token is bound to that device,
            // the one the service itself reported.
            String device = JsonParser.parseString(r.body()).getAsJsonObject().get("device").getAsString();
            // Issued now and valid for one hour (3_600_000 ms).
            long now = System.currentTimeMillis();
            return TestSite.json(200, "{\"status\":\"ok\",\"token\":\""
                    + TestSite.token(gateKey.getPrivate(), TestSite.claims(device, now, now + 3_600_000)) + "\"}");
        });
    }

    @AfterEach
    void close() {
        services.forEach(Service::shutdown);
        site.close();
    }

    Service start() {
        // Config: site URL, base64 gate public key, base64 release public key (both X.509
        // encodings from getEncoded), the allowed link host, and true for a configured build.
        Service service = new Service(LauncherConfig.of(site.url(), base64(gateKey.getPublic().getEncoded()),
                base64(releaseKey.getPublic().getEncoded()), "gate-link.example", true), root);
        service.start();
        // Registered so close() shuts it down after the test.
        services.add(service);
        return service;
    }

    Service signedIn() throws Exception {
        Service service = start();
        // An empty return means the request was accepted; the sign-in itself completes later on
        // the service's thread.
        assertEquals("", service.login("tester", "secret"));
        // With the default pairing already verified, the gate opens as soon as a poll returns a
        // signed token.
        await("gate open", () -> gate(service).get("open").getAsBoolean());
        return service;
    }

    /**
     * Serves the release's files, then its signed latest.json; a later publish replaces the
     * previous manifest on the same route.
     */
    Release publish(String version, long issued, String mainClass) throws Exception {
        Release release = site.release(version, issued, mainClass, NO_ASSETS);
        site.publish(release, releaseKey.getPrivate());
        return release;
    }

    /**
     * state(0) is the full snapshot; this and the next helpers each read one section or field of
     * it.
     */
    static JsonObject auth(Service s) { return s.state(0).getAsJsonObject("auth"); }

    static JsonObject gate(Service s) { return s.state(0).getAsJsonObject("gate"); }

    static String text(Service s, String key) { return s.state(0).get(key).getAsString(); }

    /**
     * Joins the snapshot's log lines from cursor 0 with newlines, for substring checks.
     */
    static String log(Service s) { return String.join("\n", s.state(0).getAsJsonArray("log").asList().stream().map(e -> e.getAsString()).toList()); }

    /**
     * Points the game at the running test JVM so a launch works here; saveSettings returns an
     * empty string on success.
     */
    static void useTestJava(Service s) {
        JsonObject in = new JsonObject();
        in.addProperty("javaPath", JAVA);
        assertEquals("", s.saveSettings(in));
    }

    /** The game command GameLauncher builds from these settings for a release of the test site. */
    List<String> command(Settings settings) throws Exception {
        // Built but never published, with issue time 1; only the command built from the settings
        // matters here.
        Release r = site.release("1.0.0", 1, "net.example.Main", NO_ASSETS);
        // The Installer gets a null first argument, an empty map and a callback that does nothing.
        return new GameLauncher(new Installer(null, root, r, Map.of(), (a, b, c) -> { }), r, settings, root).command();
    }

    static void repairAndWait(Service s) throws InterruptedException {
        assertEquals("", s.repair());
        // Repair runs in the background and counts as finished once the phase is neither PREPARING
        // nor INSTALLING, whether it ended IDLE or ERROR.
        await("repair", () -> !text(s, "phase").equals("PREPARING") && !text(s, "phase").equals("INSTALLING"));
    }

    @Test
    void unconfiguredBuildSaysSoAndOffersNothing() {
        // Empty URL and keys with the configured flag false: every action must be refused without
        // contacting the site.
        Service s = new Service(LauncherConfig.of("", "", "", "gate-link.example", false), root);
        s.start();
        services.add(s);
        assertFalse(s.state(0).get("ready").getAsBoolean());
        assertEquals("ERROR", text(s, "phase"));
        assertTrue(text(s, "message").startsWith("Лаунчер собран без адреса сервера или ключей"));
        assertEquals("Лаунчер не настроен", s.login("tester", "secret"));
        assertEquals("Лаунчер не настроен", s.play());
        assertEquals("", s.siteUrl());
        assertTrue(site.requests.isEmpty());
    }

    @Test
    void signInShowsRefusalsAndKeepsTheSessionForTheNextStart() throws Exception {
        Service s = start();
        // play is refused before sign-in, and a blank login is refused at once, while a wrong
        // password is refused asynchronously through the auth error.
        assertEquals("Сначала войдите в аккаунт", s.play());
        assertEquals("Введите ник или почту и пароль", s.login(" ", "x"));
        s.login("tester", "wrong");
        await("refusal", () -> auth(s).get("error").getAsString().equals("Неверный пароль"));
        s.login("tester", "secret");
        await("sign-in", s::loggedIn);
        s.shutdown();
        // A new Service over the same root proves the session was written to disk.
        Service again = start();
        assertTrue(again.loggedIn());
        assertEquals("Tester", auth(again).get("name").getAsString());
    }

    @Test
    void signInErrorsWithoutTheServersText() throws Exception {
        Service s = start();
        // An empty 429 body and a non-JSON 500 body make the service fall back to its own texts,
        // the second one embedding the status 500.
        site.json("/api/launcher/login", 429, "");
        s.login("tester", "secret");
        await("429", () -> auth(s).get("error").getAsString().equals("Слишком много попыток — подождите минуту"));
        site.json("/api/launcher/login", 500, "not json");
        s.login("tester", "secret");
        await("500", () -> auth(s).get("error").getAsString().equals("Не удалось войти (500)"));
        // With the site closed, the next login cannot connect and yields the offline message.
        site.close();
        s.login("tester", "secret");
        await("offline", () -> auth(s).get("error").getAsString().equals("Нет связи с сервером. Проверьте интернет."));
        assertFalse(s.loggedIn());
    }

    @Test
    void signOutDropsTheSessionAndTellsTheServer() throws Exception {
        Service s = signedIn();
        assertEquals("", s.logout());
        assertFalse(s.loggedIn());
        assertFalse(s.gate().isOpen());
        // session.json under root holds the session; sign-out deletes it.
        assertFalse(Files.exists(root.resolve("session.json")));
        // The logout call is sent asynchronously, carrying the old session as its Bearer token.
        await("server told", () -> site.requests.stream().anyMatch(r -> r.path().equals("/api/launcher/logout")
                && ("Bearer " + SESSION).equals(r.headers().getFirst("Authorization"))));
    }

    @Test
    void gateShowsCodeAndLinkThenOpensAndReopensFromTheStoredToken() throws Exception {
        // verified false keeps the gate in SUBSCRIBE, showing code and link until a poll succeeds.
        site.json("/api/gate/start", 200, PAIRING.formatted(false));
        Service s = start();
        s.login("tester", "secret");
        await("code", () -> gate(s).get("code").getAsString().equals("ABCDEFGHIJKLMNOP"));
        JsonObject g = gate(s);
        assertEquals("SUBSCRIBE", g.get("phase").getAsString());
        assertTrue(s.gate().config().linkAllowed(g.get("link").getAsString()));
        // expiresMs is absolute: now plus 600 s from the pairing reply, so more than 500 000 ms
        // ahead.
        assertTrue(g.get("expiresMs").getAsLong() > System.currentTimeMillis() + 500_000);
        assertEquals("Сначала подтвердите подписку", s.play());
        await("open", () -> gate(s).get("open").getAsBoolean());
        // substring(7) strips the seven-character "Bearer " prefix from the first poll's
        // Authorization header.
        assertEquals(SESSION, site.requests.stream().filter(r -> r.path().equals("/api/gate/poll")).findFirst()
                .orElseThrow().headers().getFirst("Authorization").substring(7));
        s.shutdown();
        // Counting start calls across a restart shows the second Service opens the gate from its
        // stored token without pairing again.
        long starts = site.count("/api/gate/start");
        Service again = start();
        await("open at start", () -> gate(again).get("open").getAsBoolean());
        assertEquals(starts, site.count("/api/gate/start"));
    }

    @Test
    void expiredCodeOffersRetryAndAuthSendsBackToSignIn() throws Exception {
        // Polls first answer expired; after the 401 swap, retry signs the user out and removes the
        // saved session.
        site.json("/api/gate/poll", 200, "{\"status\":\"expired\"}");
        Service s = start();
        s.login("tester", "secret");
        await("expired", () -> gate(s).get("phase").getAsString().equals("EXPIRED"));
        site.json("/api/gate/poll", 401, "{}");
        s.gate().retry();
        await("back to sign-in", () -> !auth(s).get("loggedIn").getAsBoolean());
        assertEquals("Сессия закончилась. Войдите заново.", auth(s).get("error").getAsString());
        // Two starts: the first pairing and the one retry() made.
        assertEquals(2, site.count("/api/gate/start"));
        assertFalse(Files.exists(root.resolve("session.json")));
    }

    @Test
    void playInstallsVerifiesAndStartsTheGame() throws Exception {
        Service s = signedIn();
        useTestJava(s);
        // Issued now, so the manifest is not older than anything installed.
        publish("1.0.0", System.currentTimeMillis(), "net.example.Main");
        assertEquals("", s.play());
        await("game exit", () -> text(s, "message").equals("Игра завершилась с кодом 3"));
        String log = log(s);
        assertTrue(log.contains("Игра запущена · PID"), log);
        // The ${path}, ${launcher_name} and ${auth_player_name} placeholders were replaced by the
        // logging config under root/logging, the launcher name and the default nick Player.
        assertTrue(log.contains("-Dlog.config=" + root.resolve("logging").resolve("client.xml")), log);
        assertTrue(log.contains("-Dlauncher=Elais"), log);
        assertTrue(log.contains("net.example.Main --username Player"), log);
        assertTrue(log.contains("Игра завершилась · код 3"), log);
        assertEquals("payload=payload 1.0.0", Files.readString(root.resolve("logs").resolve("protection-report.properties")));
        // The runtime zip was unpacked under runtime; only the presence of java.exe is checked.
        assertTrue(Files.isRegularFile(root.resolve("runtime").resolve("jre").resolve("bin").resolve("java.exe")));
        assertEquals("1.0.0", text(s, "installedVersion"));
        // The loader jar is fetched with the gate token and device id, while the library request
        // carries no Authorization header.
        TestSite.Request loader = site.requests.stream().filter(r -> r.path().equals("/files/loader.jar")).findFirst().orElseThrow();
        assertEquals("Bearer " + s.gate().token(), loader.headers().getFirst("Authorization"));
        assertEquals(s.gate().deviceId(), loader.headers().getFirst("X-Elais-Device"));
        assertNull(site.requests.stream().filter(r -> r.path().equals("/files/lib.jar")).findFirst().orElseThrow()
                .headers().getFirst("Authorization"));
    }

    @Test
    void repairRestoresABrokenFileWithoutLaunching() throws Exception {
        Service s = signedIn();
        publish("1.0.0", System.currentTimeMillis(), "net.example.Main");
        // The first repair installs everything; after the library is corrupted, the second
        // restores its content without starting the game.
        repairAndWait(s);
        assertEquals("Файлы проверены", text(s, "message"));
        Path lib = root.resolve("libraries").resolve("org/example/lib.jar");
        Files.writeString(lib, "broken!");
        repairAndWait(s);
        assertEquals("Файлы проверены", text(s, "message"));
        assertEquals("library", Files.readString(lib));
        assertFalse(log(s).contains("Игра запущена"));
    }

    @Test
    void cachedReleaseServesOfflineAndAnOlderOneIsRefused() throws Exception {
        Service s = signedIn();
        long issued = System.currentTimeMillis();
        publish("1.0.0", issued, "net.example.Main");
        repairAndWait(s);
        // With latest.json now 404, repair falls back to the signed release already saved under
        // root.
        site.json("/api/release/latest", 404, "{}");
        repairAndWait(s);
        assertEquals("Файлы проверены", text(s, "message"));
        assertTrue(log(s).contains("Сервер недоступен — используем сохранённый подписанный выпуск"));
        // A release issued one second before the installed one must be rejected as a rollback.
        publish("0.9.0", issued - 1000, "net.example.Main");
        repairAndWait(s);
        assertEquals("ERROR", text(s, "phase"));
        assertEquals("Выпуск старее уже установленного — отклонён (защита от отката)", text(s, "message"));
    }

    @Test
    void cancelStopsARunningInstall() throws Exception {
        Service s = signedIn();
        publish("1.0.0", System.currentTimeMillis(), "net.example.Main");
        // The library download stalls ten seconds, leaving time to cancel while INSTALLING.
        site.route("/files/lib.jar", r -> {
            Thread.sleep(10_000);
            return new TestSite.Reply(200, "library".getBytes());
        });
        assertEquals("", s.play());
        await("library asked", () -> site.count("/files/lib.jar") > 0);
        assertEquals("INSTALLING", text(s, "phase"));
        // cancel sets IDLE at once; the cancelled message is checked after a 500 ms pause.
        s.cancel();
        assertEquals("IDLE", text(s, "phase"));
        Thread.sleep(500);
        assertEquals("Отменено", text(s, "message"));

        // cancelled while the worker, holding the fetched release, waits for the service
        synchronized (s) {
            assertEquals("", s.play());
            await("release fetched", () -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("Elais-Launcher") && t.getState() == Thread.State.BLOCKED));
            s.cancel();
        }
        Thread.sleep(500);
        assertEquals("IDLE", text(s, "phase"));
        assertEquals("Отменено", text(s, "message"));
    }

    @Test
    void stopGameEndsTheRunningGame() throws Exception {
        Service s = signedIn();
        useTestJava(s);
        // With main class hold the game stays RUNNING until stopGame, so the test can check what
        // is refused meanwhile.
        publish("1.0.0", System.currentTimeMillis(), "hold");
        s.play();
        await("running", () -> text(s, "phase").equals("RUNNING"));
        assertEquals("Уже выполняется", s.play());
        assertEquals("Нельзя менять настройки во время запуска", s.saveSettings(new JsonObject()));
        assertEquals("Игра запущена", s.account("use", "Player"));
        assertEquals("Дождитесь окончания запуска", s.logout());
        s.stopGame();
        await("stopped", () -> text(s, "phase").equals("IDLE"));
        // A game stopped this way leaves an empty message instead of an exit-code message.
        assertEquals("", text(s, "message"));
        assertTrue(log(s).contains("Игра завершилась · код"));
    }

    @Test
    void settingsAreKeptAndReachTheGameCommand() throws Exception {
        Service s = start();
        // extraJvm holds two options: -Dok=1 must reach the command, -javaagent:x.jar must not.
        JsonObject in = JsonParser.parseString("{\"ramMb\":2048,\"width\":800,\"height\":600,\"fullscreen\":true,"
                + "\"extraJvm\":\"-Dok=1 -javaagent:x.jar\"}").getAsJsonObject();
        // The spaces around the path are trimmed before saving.
        in.addProperty("javaPath", " " + JAVA + " ");
        assertEquals("", s.saveSettings(in));
        Settings kept = Settings.load(root.resolve("launcher.json"));
        assertEquals(JAVA, kept.javaPath);
        List<String> command = command(kept);
        assertEquals(JAVA, command.get(0));
        // -Xms is half of -Xmx here: 2048 MB gives 1024 MB.
        assertTrue(command.containsAll(List.of("-Xmx2048M", "-Xms1024M", "-Dok=1", "--width", "800", "--height", "600", "--fullscreen")), command.toString());
        assertFalse(command.contains("-javaagent:x.jar"));
    }

    @Test
    void nicknamesAreAddedUsedAndRemoved() throws Exception {
        Service s = start();
        assertTrue(Settings.NICK.matcher(Settings.randomNick()).matches());
        // no has two characters, under the three-character minimum.
        assertEquals("Ник: 3–16 символов, A–Z, 0–9, _", s.account("add", "no"));
        assertEquals("", s.account("add", "Second_1"));
        assertEquals("Нет такого аккаунта", s.account("use", "Ghost"));
        assertEquals("", s.account("use", "Player"));
        // Removing the nick in use works while another remains, leaving Second_1 current; the last
        // nick can't be removed.
        assertEquals("", s.account("remove", "Player"));
        assertEquals("Нужен хотя бы один аккаунт", s.account("remove", "Second_1"));
        assertEquals("Неизвестное действие", s.account("rename", "Second_1"));
        Settings kept = Settings.load(root.resolve("launcher.json"));
        assertEquals("Second_1", kept.nick);
        assertEquals(List.of("Second_1"), kept.accounts);
        kept.javaPath = JAVA;
        List<String> command = command(kept);
        assertEquals("Second_1", command.get(command.indexOf("--username") + 1));
    }

    @Test
    void statusPagesTheLogFromTheCursor() {
        Service s = start();
        for (int i = 0; i < 700; i++) s.log("line " + i);
        JsonObject all = s.state(0);
        assertEquals(701, all.get("logNext").getAsLong());
        assertEquals(600, all.getAsJsonArray("log").size());
        assertEquals("line 100", all.getAsJsonArray("log").get(0).getAsString());
        s.log("more");
        // state(701) returns only lines logged at or after cursor 701.
        JsonObject next = s.state(701);
        assertEquals(List.of("more"), next.getAsJsonArray("log").asList().stream().map(e -> e.getAsString()).toList());
        assertEquals("IDLE", next.get("phase").getAsString());
        assertEquals(root.resolve("game").toString(), next.get("gameDir").getAsString());
        assertTrue(next.get("physicalMb").getAsLong() > 0);
    }

    @Test
    void pageReachesTheServiceAndQuits() throws Exception {
        Service s = start();
        AtomicBoolean quit = new AtomicBoolean();
        // The runnable is the quit action the page's quit call triggers.
        UiServer ui = new UiServer(s, () -> quit.set(true));
        ui.start();
        try {
            HttpClient http = HttpClient.newHttpClient();
            assertTrue(http.send(HttpRequest.newBuilder(URI.create(ui.url())).build(), HttpResponse.BodyHandlers.ofString())
                    .body().contains("<title>Elais Launcher</title>"));
            // Without the X-Elais-UI header the API answers 403; call() adds it.
            assertEquals(403, http.send(HttpRequest.newBuilder(URI.create(ui.url() + "api/state")).build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode());
            assertEquals("IDLE", JsonParser.parseString(call(http, ui, "state?from=0", null)).getAsJsonObject().get("phase").getAsString());
            assertEquals("{\"error\":\"Ник: 3–16 символов, A–Z, 0–9, _\"}", call(http, ui, "account", "{\"op\":\"add\",\"nick\":\"x\"}"));
            // A link call with no URL is refused.
            assertEquals("{\"error\":\"Ссылка не разрешена\"}", call(http, ui, "link", "{}"));
            assertEquals("{\"error\":\"\"}", call(http, ui, "login", "{\"login\":\"tester\",\"password\":\"secret\"}"));
            await("signed in", s::loggedIn);
            assertEquals(site.url(), s.siteUrl());
            assertEquals("{\"error\":\"\"}", call(http, ui, "site", "{}"));
            // After page requests, the UI counts as opened and recently used.
            assertFalse(ui.neverOpened() || ui.idleTooLong());
            assertEquals("{\"error\":\"\"}", call(http, ui, "quit", "{}"));
            await("quit", quit::get);
        } finally {
            ui.stop();
        }
    }

    /**
     * Sends GET when body is null and POST otherwise, always with the header the UI server
     * requires, and returns the raw response body.
     */
    static String call(HttpClient http, UiServer ui, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(ui.url() + "api/" + path)).header("X-Elais-UI", "1");
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
