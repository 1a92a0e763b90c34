/*
 * Tests the checks the launcher's jobs rest on: Release.parse on signed manifests, LauncherConfig,
 * Fetch host rules, redirects and downloads, Installer unpacking and asset fetching, Settings
 * sanitising, and McPlan rules and argument expansion. Most cases use a fresh Ed25519 key and a
 * TestSite serving files and routes on loopback, with Fetch built to allow loopback http. Error
 * messages are compared word for word, so changing a message's text in the code also means
 * changing the matching string here.
 */
package dev.visual.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static dev.visual.launcher.TestSite.base64;
import static org.junit.jupiter.api.Assertions.*;

/** The rules the jobs rest on: manifest checks, config parsing, download checks, unpacking, settings, plans. */
class RulesTest {
    @TempDir Path dir;

    /** Applies the change to a good manifest, signs it and expects Release.parse to refuse it with the message. */
    static void refused(String message, Consumer<JsonObject> change) throws Exception {
        KeyPair key = TestSite.ed25519();
        try (TestSite site = new TestSite()) {
            // A good manifest comes from TestSite.release through Gson; the change is applied and
            // the changed text itself is signed, so only validation, not the signature, can refuse
            // it.
            JsonObject manifest = new Gson().toJsonTree(site.release("1.0.0", 1000, "net.example.Main", "{}")).getAsJsonObject();
            change.accept(manifest);
            byte[] text = manifest.toString().getBytes(StandardCharsets.UTF_8);
            Release.Invalid invalid = assertThrows(Release.Invalid.class, () -> Release.parse(manifest.toString(),
                    base64(TestSite.sign(key.getPrivate(), text)), key.getPublic(), 2000));
            assertEquals(message, invalid.getMessage());
        }
    }

    static JsonArray array(String... values) {
        JsonArray out = new JsonArray();
        for (String v : values) out.add(v);
        return out;
    }

    @Test
    void releaseParseTrustsOnlyTheSignedManifestText() throws Exception {
        KeyPair key = TestSite.ed25519();
        try (TestSite site = new TestSite()) {
            Release release = site.release("1.0.0", 1000, "net.example.Main", "{}");
            String manifest = new Gson().toJson(release);
            String signature = base64(TestSite.sign(key.getPrivate(), manifest.getBytes(StandardCharsets.UTF_8)));
            assertEquals(release, Release.parse(manifest, signature, key.getPublic(), 2000));
            // Spaces after commas keep the JSON's meaning but change its bytes, and the signature
            // then fails: it covers the exact text, not the parsed values.
            String reformatted = JsonParser.parseString(manifest).toString().replace(",", ", ");
            assertEquals("Подпись манифеста неверна", assertThrows(Release.Invalid.class,
                    () -> Release.parse(reformatted, signature, key.getPublic(), 2000)).getMessage());
            assertEquals("Подпись манифеста неверна", assertThrows(Release.Invalid.class,
                    () -> Release.parse(manifest, signature, TestSite.ed25519().getPublic(), 2000)).getMessage());
            // A missing signature gets its own message, distinct from a wrong one.
            assertEquals("Подпись манифеста не проверена", assertThrows(Release.Invalid.class,
                    () -> Release.parse(manifest, null, key.getPublic(), 2000)).getMessage());
        }
    }

    @Test
    void validateRefusesPlaceholdersArgumentsAndEntriesItDoesNotKnow() throws Exception {
        // The unknown placeholder's name is part of the message.
        refused("Неизвестная подстановка: user_home", m -> m.add("jvmArgs", array("-Dhome=${user_home}")));
        // Agent, boot class path and fabric mod-loading arguments are refused, in game arguments
        // as well as JVM arguments.
        refused("Недопустимый аргумент запуска", m -> m.add("jvmArgs", array("-JavaAgent:evil.jar")));
        refused("Недопустимый аргумент запуска", m -> m.add("gameArgs", array("-XBootClassPath/a:x")));
        refused("Недопустимый аргумент запуска", m -> m.add("jvmArgs", array("-Dfabric.addMods=mods")));
        // A library path that climbs out with ".." is refused.
        refused("Некорректная библиотека", m -> m.getAsJsonArray("libraries").get(0).getAsJsonObject().addProperty("path", "a/../../x.jar"));
        // Uppercase hex is refused as a library hash even with the right length of 64.
        refused("Некорректная запись библиотеки: lib.jar", m -> m.getAsJsonArray("libraries").get(0).getAsJsonObject()
                .addProperty("sha256", "A".repeat(64)));
        refused("Некорректная запись: payload", m -> m.getAsJsonObject("payload").addProperty("size", 0));
        // Issued one millisecond more than a day (86_400_000 ms) after the parse time of 2000
        // counts as from the future.
        refused("Время выпуска из будущего", m -> m.addProperty("issued", 2000 + 86_400_001L));
        refused("Некорректная версия Java", m -> m.addProperty("java", 16));
        refused("Неизвестная версия формата манифеста", m -> m.addProperty("schema", 2));
        // A logging argument without the ${path} placeholder is refused.
        refused("Некорректная конфигурация логов", m -> m.getAsJsonObject("logging").addProperty("argument", "-Dlog=x"));
        refused("Некорректный главный класс", m -> m.addProperty("mainClass", "a b"));
    }

    @Test
    void launcherConfigIsReadyOnlyWithAnAcceptedAddressAndBothKeys() throws Exception {
        String key = base64(TestSite.ed25519().getPublic().getEncoded());
        // The trailing slash is dropped from the base URL, and its host, lowercased, becomes the
        // one extra trusted host.
        LauncherConfig config = LauncherConfig.of("https://Site.example/", key, key, "gate-link.example", false);
        assertTrue(config.ready());
        assertEquals(URI.create("https://Site.example"), config.baseUrl());
        assertEquals(List.of("site.example"), config.extraHosts());
        // An http loopback address is accepted only when the last argument allows it.
        assertFalse(LauncherConfig.of("http://127.0.0.1:1", key, key, "", false).ready());
        assertTrue(LauncherConfig.of("http://127.0.0.1:1", key, key, "", true).ready());
        assertFalse(LauncherConfig.of("https://user@site.example", key, key, "", false).ready());
        assertFalse(LauncherConfig.of("https://site.example", key, "broken", "", false).ready());
        assertFalse(LauncherConfig.of("https://site.example", "broken", key, "", false).ready());
        // the bundled launcher.properties of a build without properties: not configured
        assertFalse(LauncherConfig.load(false).ready());
        // System properties take over from the bundled file; the finally block clears them so
        // later tests don't see them.
        System.setProperty("elais.url", "http://127.0.0.1:1");
        System.setProperty("elais.gateKey", key);
        System.setProperty("elais.releaseKey", key);
        try {
            assertFalse(LauncherConfig.load(false).ready());
            assertTrue(LauncherConfig.load(true).ready());
            // No link property is set, yet the loaded gate allows gate-link.example links.
            assertTrue(LauncherConfig.load(true).gate().linkAllowed("https://gate-link.example/x"));
        } finally {
            System.clearProperty("elais.url");
            System.clearProperty("elais.gateKey");
            System.clearProperty("elais.releaseKey");
        }
    }

    @Test
    void fetchAllowsHttpsToListedHostsAndHttpOnlyToLoopbackWhenAllowed() throws Exception {
        // github.com passes though only site.example is listed, and host matching ignores case;
        // plain http, a subdomain of github.com, user info, unlisted hosts, loopback http and an
        // unparseable URL are refused.
        Fetch strict = new Fetch(List.of("site.example"), false, "test");
        strict.check("https://github.com/a");
        strict.check("https://SITE.example/a");
        for (String refused : List.of("http://github.com/a", "https://evil.github.com/a", "https://user@github.com/a",
                "https://example.org/a", "http://127.0.0.1/a", "::")) {
            assertThrows(IOException.class, () -> strict.check(refused), refused);
        }
        Fetch local = new Fetch(List.of(), true, "test");
        local.check("http://127.0.0.1:1/a");
        local.check("http://localhost/a");
        assertThrows(IOException.class, () -> local.check("http://10.0.0.1/a"));
    }

    @Test
    void fetchFollowsCheckedRedirectsAndDoesNotRetryClientErrors() throws Exception {
        try (TestSite site = new TestSite()) {
            Fetch fetch = new Fetch(List.of(), true, "test");
            // A relative Location is resolved against the request URL.
            site.route("/moved", r -> new TestSite.Reply(302, new byte[0], "/data"));
            site.file("/data", "data".getBytes());
            site.route("/away", r -> new TestSite.Reply(302, new byte[0], "https://evil.example/x"));
            assertArrayEquals("data".getBytes(), fetch.bytes(site.url() + "/moved", Map.of("X-Test", "1"), 100));
            // The X-Test header sent with the first request is not passed on to the redirect
            // target.
            assertNull(site.requests.stream().filter(r -> r.path().equals("/data")).findFirst().orElseThrow().headers().getFirst("X-Test"));
            // A redirect to an unlisted host is checked like any other URL and refused.
            assertTrue(assertThrows(IOException.class, () -> fetch.bytes(site.url() + "/away", Map.of(), 100))
                    .getMessage().startsWith("Хост не в списке доверенных"));
            assertTrue(assertThrows(IOException.class, () -> fetch.bytes(site.url() + "/missing", Map.of(), 100))
                    .getMessage().startsWith("HTTP 404"));
            // A 404 is requested only once, so client errors are not retried.
            assertEquals(1, site.count("/missing"));

            Path target = dir.resolve("a/data.bin");
            String good = Hashes.bytes("data".getBytes(), "SHA-256");
            // The expected hash is the good one with its first char swapped for another, so it
            // differs while staying well formed; the file is refused by name and neither the
            // target nor its .part file is left behind.
            IOException wrong = assertThrows(IOException.class, () -> fetch.file(site.url() + "/data", Map.of(), target, 4,
                    "SHA-256", good.replace(good.charAt(0), good.charAt(0) == 'a' ? 'b' : 'a'), n -> { }));
            assertEquals("Хеш не совпал: data.bin", wrong.getMessage());
            assertFalse(Files.exists(target) || Files.exists(dir.resolve("a/data.bin.part")));
            // An expected hash that is not well formed is refused.
            assertThrows(IOException.class, () -> fetch.file(site.url() + "/data", Map.of(), target, 4, "SHA-256", "ABC", n -> { }));
            long before = site.count("/data");
            // Two downloads with the good hash raise the site's count by only one, so the second
            // finds the verified file already in place and skips the request.
            fetch.file(site.url() + "/data", Map.of(), target, 4, "SHA-256", good, n -> { });
            fetch.file(site.url() + "/data", Map.of(), target, 4, "SHA-256", good, n -> { });
            assertEquals(before + 1, site.count("/data"));
            assertEquals("data", Files.readString(target));
        }
    }

    @Test
    void unzipKeepsEntriesInsideTheFolderAndWithinItsBounds() throws Exception {
        Path zip = dir.resolve("a.zip");
        // An entry named "../evil.txt" is refused and nothing is written outside the target
        // folder.
        Files.write(zip, TestSite.zip(Map.of("../evil.txt", new byte[1])));
        assertTrue(assertThrows(IOException.class, () -> Installer.unzip(zip, dir.resolve("x"), 100, 10))
                .getMessage().startsWith("Недопустимый путь в архиве"));
        assertFalse(Files.exists(dir.resolve("evil.txt")));
        // Three entries against a limit of two is too many.
        Files.write(zip, TestSite.zip(Map.of("a", new byte[1], "b", new byte[1], "c", new byte[1])));
        assertEquals("Слишком много файлов в архиве", assertThrows(IOException.class,
                () -> Installer.unzip(zip, dir.resolve("y"), 100, 2)).getMessage());
        // 100 bytes against a 99-byte limit is too big, while exactly 100 bytes with one entry
        // passes below, so both limits are inclusive.
        Files.write(zip, TestSite.zip(Map.of("big", new byte[100])));
        assertEquals("Архив слишком велик", assertThrows(IOException.class,
                () -> Installer.unzip(zip, dir.resolve("z"), 99, 10)).getMessage());
        Installer.unzip(zip, dir.resolve("ok"), 100, 1);
        assertEquals(100, Files.size(dir.resolve("ok/big")));
    }

    @Test
    void installerFetchesEachAssetOnceAndVerifyDeletesBrokenFiles() throws Exception {
        try (TestSite site = new TestSite()) {
            byte[] object = "sound".getBytes();
            String hash = Hashes.bytes(object, "SHA-1");
            // Assets are served under objects/ plus the first two hex chars of the hash plus the
            // full hash.
            site.file("/objects/" + hash.substring(0, 2) + "/" + hash, object);
            // Two index names share one hash, so the object should be fetched once.
            String index = "{\"objects\":{\"a.ogg\":{\"hash\":\"" + hash + "\",\"size\":5},\"b.ogg\":{\"hash\":\"" + hash + "\",\"size\":5}}}";
            Release release = site.release("1.0.0", 1, "net.example.Main", index);
            List<String> stages = new ArrayList<>();
            Installer installer = new Installer(new Fetch(List.of(), true, "test"), dir, release, Map.of(),
                    (stage, done, total) -> stages.add(stage), site.url() + "/objects/");
            installer.install();
            assertEquals("sound", Files.readString(installer.assetsDir().resolve("objects").resolve(hash.substring(0, 2)).resolve(hash)));
            assertEquals(1, site.count("/objects/" + hash.substring(0, 2) + "/" + hash));
            assertTrue(stages.containsAll(List.of("Java 21", "Распаковка Java", "Библиотеки", "Elais Visual", "Ресурсы игры")), stages.toString());
            assertEquals(0, installer.verify());
            Files.writeString(installer.payload(), "tampered");
            // verify counts the broken files and deletes them: the tampered payload gives 1 and is
            // then gone.
            assertEquals(1, installer.verify());
            assertFalse(Files.exists(installer.payload()));

            // An asset hash holding a relative path is refused before any download.
            String bad = "{\"objects\":{\"x\":{\"hash\":\"../../../../evil\",\"size\":1}}}";
            Installer refused = new Installer(new Fetch(List.of(), true, "test"), dir.resolve("other"),
                    site.release("1.0.0", 1, "net.example.Main", bad), Map.of(), (s, d, t) -> { }, site.url() + "/objects/");
            assertEquals("Некорректный хеш ассета", assertThrows(IOException.class, refused::install).getMessage());
        }
    }

    @Test
    void settingsSanitizeValuesAndFilterExtraJvmFlags() throws Exception {
        Settings s = new Settings();
        // An invalid nick, a null and a duplicate are dropped, leaving one account; the invalid
        // current nick "??" then falls back to that account.
        s.accounts = new ArrayList<>(Arrays.asList("ok_nick", "bad nick", null, "ok_nick"));
        s.nick = "??";
        s.ramMb = 100;
        s.width = -5;
        s.height = 20_000;
        s.extraJvm = "x".repeat(500);
        s.sanitize();
        assertEquals(List.of("ok_nick"), s.accounts);
        assertEquals("ok_nick", s.nick);
        assertEquals(1024, s.ramMb);
        // Memory of 100 MB is raised to 1024; the test requires width -5 and height 20_000 to add
        // up to 0 after sanitising.
        assertEquals(0, s.width + s.height);
        assertEquals(400, s.extraJvm.length());
        // Only -Xss2m and -Dgood=1 should survive: agents, boot and module paths, class path,
        // added modules, a system class loader, self-attach, quoted values and the fabric. and
        // visual. properties are all filtered out.
        s.extraJvm = " -Xss2m -javaagent:a.jar -XBootClasspath/a:x -Dfabric.x=1 -Dvisual.y=2 -Djdk.attach.allowAttachSelf=true"
                + " --add-modules=x -Dq=\"x\" -Dgood=1 --class-path=a.jar --module-path=m --upgrade-module-path=u"
                + " -Djava.system.class.loader=a.L ";
        assertEquals(List.of("-Xss2m", "-Dgood=1"), s.safeExtraJvm());
        Files.writeString(dir.resolve("launcher.json"), "{broken");
        // A launcher.json that fails to parse loads defaults, with 4096 MB of memory.
        assertEquals(4096, Settings.load(dir.resolve("launcher.json")).ramMb);
    }

    @Test
    void planRulesAndArgumentsTakeTheWindowsX64View() {
        assertTrue(McPlan.allowed(null));
        // A missing rule list allows; an os rule must match windows and x64 for the entry to be
        // allowed.
        assertTrue(McPlan.allowed(JsonParser.parseString("[{\"action\":\"allow\",\"os\":{\"name\":\"windows\",\"arch\":\"x64\"}}]")));
        assertFalse(McPlan.allowed(JsonParser.parseString("[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}]")));
        // A later disallow rule for windows overrides the earlier allow.
        assertFalse(McPlan.allowed(JsonParser.parseString("[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"windows\"}}]")));
        assertFalse(McPlan.allowed(JsonParser.parseString("[{\"action\":\"allow\",\"os\":{\"arch\":\"x86\"}}]")));
        // Feature rules such as custom resolution count as not met.
        assertFalse(McPlan.allowed(JsonParser.parseString("[{\"action\":\"allow\",\"features\":{\"has_custom_resolution\":true}}]")));
        // An entry whose rules fail is dropped and an array value is expanded in place, giving a,
        // c, d.
        assertEquals(List.of("a", "c", "d"), McPlan.args(JsonParser.parseString(
                "[\"a\",{\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}],\"value\":\"b\"},{\"value\":[\"c\",\"d\"]}]").getAsJsonArray()));
        // The fourth coordinate becomes a classifier suffix after the version in the file name.
        assertEquals("net/fabricmc/fabric-loader/0.16.0/fabric-loader-0.16.0-sources.jar", McPlan.mavenPath("net.fabricmc:fabric-loader:0.16.0:sources"));
        // Known placeholders are replaced literally, keeping the backslash and "$", and an unknown
        // one becomes empty, giving "-Dp=C:\a$b/".
        assertEquals("-Dp=C:\\a$b/", GameLauncher.substitute("-Dp=${natives_directory}/${unknown}", Map.of("natives_directory", "C:\\a$b")));
    }
}
