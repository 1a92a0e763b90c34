/*
 * Tests ReleaseTool key generation, its usage exit, and the build steps run against a local
 * TestSite serving Maven files and version data. McPlan.build turns a version JSON and a loader
 * profile into a plan of libraries, arguments and logging; pinBootstrap writes that plan's library
 * pins into a loader jar; and a Release made from the plan is signed, published and read back
 * through Release.parse. The same Fetch, built to allow loopback http, serves both build and the
 * final read of latest.json.
 */
package dev.visual.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/** The release tool: keygen, its usage exit, and the parts of build behind its fixed outside addresses. */
class ReleaseToolTest {
    @TempDir Path dir;

    @Test
    void keygenWritesAMatchingPairAndRefusesToOverwrite() throws Exception {
        // keygen writes release-key.pk8 as PKCS#8 private bytes and release-key.pub as Base64
        // X.509 public bytes.
        ReleaseTool.keygen(dir);
        Path pk8 = dir.resolve("release-key.pk8");
        PrivateKey priv = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(pk8)));
        PublicKey pub = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode(Files.readString(dir.resolve("release-key.pub")))));
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(pub);
        verifier.update(new byte[] {7});
        // The pair matches: a signature over the single byte 7 made with the private key verifies
        // with the public key.
        assertTrue(verifier.verify(TestSite.sign(priv, new byte[] {7})));
        byte[] before = Files.readAllBytes(pk8);
        // A second keygen in the same directory throws and leaves the existing private key byte
        // for byte unchanged.
        assertThrows(IOException.class, () -> ReleaseTool.keygen(dir));
        assertArrayEquals(before, Files.readAllBytes(pk8));
    }

    @Test
    void otherArgumentsPrintUsageAndExitWithTwo() throws Exception {
        // Runs ReleaseTool in a child JVM because the usage path exits the process; "keygen" with
        // no directory counts as wrong arguments.
        Process p = new ProcessBuilder(ServiceTest.JAVA,
                "-cp", System.getProperty("java.class.path"), ReleaseTool.class.getName(), "keygen")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(2, p.waitFor());
        assertTrue(out.contains("Использование:"), out);
    }

    @Test
    void buildPartsMakeAPinnedLoaderAndAManifestTheLauncherAccepts() throws Exception {
        try (TestSite site = new TestSite()) {
            String maven = site.url() + "/maven";
            site.file("/maven/org/ow2/asm/asm/9.7/asm-9.7.jar", "asm 9.7".getBytes());
            site.file("/maven/net/fabricmc/fabric-loader/0.16.9/fabric-loader-0.16.9.jar", "loader".getBytes());
            byte[] client = "client".getBytes();
            // Placeholders: 1 is the site URL, 2 forty 'a's used as the SHA-1 of the index and log
            // file, 3 and 4 the client URL and real SHA-1, 5 and 6 the lwjgl URL and real SHA-1.
            // The asm 9.6, natives-linux and osx-only entries and the demo-only --demo argument
            // are all expected to be left out of the plan.
            String version = """
                {"id":"1.21.4","assets":"17","javaVersion":{"majorVersion":21},
                 "assetIndex":{"url":"%1$s/index.json","sha1":"%2$s","size":10},
                 "downloads":{"client":{"url":"%3$s","sha1":"%4$s","size":6}},
                 "logging":{"client":{"argument":"-Dlog=${path}","file":{"id":"client.xml","url":"%1$s/log.xml","sha1":"%2$s","size":3}}},
                 "libraries":[
                  {"name":"org.ow2.asm:asm:9.6","downloads":{"artifact":{"path":"asm-9.6.jar","url":"%1$s/asm","size":1}}},
                  {"name":"org.lwjgl:lwjgl:3.3.3","downloads":{"artifact":{"path":"org/lwjgl/lwjgl-3.3.3.jar","url":"%5$s","sha1":"%6$s","size":5}}},
                  {"name":"org.lwjgl:lwjgl:3.3.3:natives-linux","downloads":{"artifact":{"path":"n.jar","url":"%1$s/n","size":1}}},
                  {"name":"ca.weblite:java-objc-bridge:1.1","rules":[{"action":"allow","os":{"name":"osx"}}],
                   "downloads":{"artifact":{"path":"o.jar","url":"%1$s/o","size":1}}}],
                 "arguments":{"jvm":["-Djava.library.path=${natives_directory}","-cp","${classpath}"],
                  "game":["--username","${auth_player_name}",{"rules":[{"action":"allow","features":{"is_demo_user":true}}],"value":"--demo"}]}}
                """.formatted(site.url(), "a".repeat(40), site.file("/client.jar", client), Hashes.bytes(client, "SHA-1"),
                    site.file("/lwjgl.jar", "lwjgl".getBytes()), Hashes.bytes("lwjgl".getBytes(), "SHA-1"));
            String profile = """
                {"mainClass":"net.fabricmc.loader.impl.launch.knot.KnotClient",
                 "arguments":{"jvm":["-DFabricMcEmu= net.minecraft.client.main.Main "],"game":[]},
                 "libraries":[{"name":"org.ow2.asm:asm:9.7","url":"%1$s/"},{"name":"net.fabricmc:fabric-loader:0.16.9","url":"%1$s"}]}
                """.formatted(maven);
            Fetch fetch = new Fetch(List.of(), true, "test");
            JsonObject versionJson = JsonParser.parseString(version).getAsJsonObject();
            JsonObject profileJson = JsonParser.parseString(profile).getAsJsonObject();
            // Downloads the listed files into cache and checks each one against its hash.
            McPlan.Plan plan = McPlan.build(fetch, versionJson, profileJson, dir.resolve("cache"));
            // Serving different lwjgl bytes while the version JSON still names the old SHA-1 makes
            // a fresh build into another folder fail with the hash mismatch.
            site.file("/lwjgl.jar", "LWJGL".getBytes());
            IOException tampered = assertThrows(IOException.class, () -> McPlan.build(fetch, versionJson, profileJson, dir.resolve("other")));
            assertTrue(tampered.getMessage().contains("Хеш не совпал"), tampered.getMessage());
            // Profile libraries come first, then the version's libraries, with the client jar
            // last; asm 9.7 from the profile takes the place of the version's asm 9.6.
            assertEquals(List.of("asm-9.7.jar", "fabric-loader-0.16.9.jar", "lwjgl-3.3.3.jar", "client.jar"),
                    plan.libraries().stream().map(Release.Lib::name).toList());
            // The client entry carries the SHA-256 of its bytes, though the version JSON gave only
            // its SHA-1.
            assertEquals(Hashes.bytes(client, "SHA-256"), plan.libraries().get(3).sha256());
            // "-cp" and "${classpath}" are dropped from the version's JVM arguments and the
            // profile's argument is appended.
            assertEquals(List.of("-Djava.library.path=${natives_directory}", "-DFabricMcEmu= net.minecraft.client.main.Main "), plan.jvmArgs());
            assertEquals(List.of("--username", "${auth_player_name}"), plan.gameArgs());
            assertEquals("-Dlog=${path}", plan.logging().argument());

            Path loader = dir.resolve("loader.jar");
            // A loader jar with an empty pin file (count=0) and one class entry.
            Files.write(loader, TestSite.zip(Map.of("META-INF/visual-protection/dependencies.properties", "count=0".getBytes(),
                    "a/B.class", new byte[] {1, 2})));
            Path pinned = dir.resolve("pinned.jar");
            // Rewrites the pin file from the plan's four libraries, so entry.3 is client.jar with
            // its SHA-256, and copies the other entries byte for byte.
            ReleaseTool.pinBootstrap(loader, pinned, plan.libraries());
            Properties pins = new Properties();
            try (ZipFile jar = new ZipFile(pinned.toFile());
                 InputStream in = jar.getInputStream(jar.getEntry("META-INF/visual-protection/dependencies.properties"))) {
                pins.load(in);
                assertArrayEquals(new byte[] {1, 2}, jar.getInputStream(jar.getEntry("a/B.class")).readAllBytes());
            }
            assertEquals("4", pins.getProperty("count"));
            assertEquals("client.jar", pins.getProperty("entry.3.name"));
            assertEquals(plan.libraries().get(3).sha256(), pins.getProperty("entry.3.sha256"));

            // signed as build signs it, and read back as the launcher reads latest.json
            Release sample = site.release("1.0.0", 1, "x", "{}");
            // Plan fields fill the manifest, while bootstrap, payload and runtime come from a
            // sample release the site already serves.
            Release release = new Release(1, "1.0.0", "1.21.4", "0.16.9", plan.java(), 1000, sample.bootstrap(),
                    sample.payload(), sample.runtime(), plan.libraries(), plan.assets(), plan.logging(), plan.mainClass(),
                    plan.jvmArgs(), plan.gameArgs());
            var key = TestSite.ed25519();
            site.publish(release, key.getPrivate());
            JsonObject latest = JsonParser.parseString(new String(fetch
                    .bytes(site.url() + "/api/release/latest", Map.of(), 1 << 20), StandardCharsets.UTF_8)).getAsJsonObject();
            // Parsed at time 2000, after the manifest's issued time of 1000, and must equal the
            // release that was published.
            assertEquals(release, Release.parse(latest.get("manifest").getAsString(), latest.get("signature").getAsString(),
                    key.getPublic(), 2000));
        }
    }
}
