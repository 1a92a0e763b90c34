/*
 * Runs a loopback HttpServer on a free port that records every request and answers from a Route
 * chosen by exact path, or 404 with {} when none is set. Routes can be replaced at any time, which
 * lets tests change replies mid-test. release() registers a route per release file and returns a
 * Release whose URLs, hashes and sizes describe them; publish() then signs the manifest JSON with
 * an Ed25519 key and serves it at the latest-release path. token() and claims() build gate tokens
 * the same way, and await() polls a condition until it holds or 20 seconds pass.
 */
package dev.visual.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** In-process loopback HTTP server for the tests, answering by path and recording every request. */
public final class TestSite implements AutoCloseable {
    public record Request(String path, Headers headers, String body) {}
    /**
     * A non-null location becomes the reply's Location header.
     */
    public record Reply(int status, byte[] body, String location) {
        public Reply(int status, byte[] body) { this(status, body, null); }
    }
    public interface Route { Reply answer(Request request) throws Exception; }

    /**
     * Copy-on-write, so tests can stream it while handler threads append.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestSite() throws IOException {
        // Port 0 picks a free port; url() reads the one chosen.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // try-with-resources closes the exchange, and any failure, including a throwing route,
            // is swallowed after the request was recorded.
            try (exchange) {
                Request request = new Request(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                requests.add(request);
                Route route = routes.get(request.path());
                Reply reply = route == null ? json(404, "{}") : route.answer(request);
                if (reply.location() != null) exchange.getResponseHeaders().set("Location", reply.location());
                // A length of -1 tells HttpServer there is no body, whereas 0 would mean chunked.
                exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
                exchange.getResponseBody().write(reply.body());
            } catch (Exception ignored) {
            }
        });
        // A cached pool lets a slow route, such as the ten-second library, run without holding up
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void route(String path, Route route) { routes.put(path, route); }

    public void json(String path, int status, String json) { route(path, r -> json(status, json)); }

    public String file(String path, byte[] data) {
        route(path, r -> new Reply(200, data));
        // Returns the absolute URL, which release entries embed.
        return url() + path;
    }

    public static Reply json(int status, String json) { return new Reply(status, json.getBytes(StandardCharsets.UTF_8)); }

    /** Serves a release's files (runtime zip, library, the tests' loader jar, payload, logging config, asset
        index) and describes them; the release is not published until {@link #publish}. */
    public Release release(String version, long issued, String mainClass, String assetIndex) throws Exception {
        byte[] lib = "library".getBytes(StandardCharsets.UTF_8);
        byte[] logging = "<Configuration/>".getBytes(StandardCharsets.UTF_8);
        byte[] index = assetIndex.getBytes(StandardCharsets.UTF_8);
        // The loader jar wraps this compiled class, read from the test classpath.
        String loader = "dev/visual/protection/loader/FabricPayloadLauncher.class";
        // The runtime, payload, loader and library are described by SHA-256; the asset index and
        // logging config by SHA-1.
        return new Release(1, version, "1.21.4", "0.16.9", 21, issued,
                entry("loader.jar", zip(Map.of(loader, getClass().getResourceAsStream("/" + loader).readAllBytes()))),
                entry("client.vpack", ("payload " + version).getBytes(StandardCharsets.UTF_8)),
                entry("jre.zip", zip(Map.of("jre/bin/java", new byte[] {1}, "jre/bin/java.exe", new byte[] {2}))),
                List.of(new Release.Lib("lib.jar", "org/example/lib.jar", file("/files/lib.jar", lib),
                        Hashes.bytes(lib, "SHA-256"), lib.length)),
                new Release.Assets("17", file("/files/17.json", index), Hashes.bytes(index, "SHA-1"), index.length),
                new Release.Logging("client.xml", file("/files/client.xml", logging), Hashes.bytes(logging, "SHA-1"),
                        logging.length, "-Dlog.config=${path}"),
                mainClass, List.of("-Dlauncher=${launcher_name}"), List.of("--username", "${auth_player_name}"));
    }

    private Release.Entry entry(String name, byte[] data) {
        return new Release.Entry(name, file("/files/" + name, data), Hashes.bytes(data, "SHA-256"), data.length);
    }

    /** Serves latest.json as ReleaseTool build writes it: the manifest text and its signature. */
    public void publish(Release release, PrivateKey key) throws Exception {
        String manifest = new Gson().toJson(release);
        JsonObject latest = new JsonObject();
        latest.addProperty("manifest", manifest);
        // The signature covers exactly the UTF-8 bytes of the manifest string, which is served as
        // text inside latest.json.
        latest.addProperty("signature", base64(sign(key, manifest.getBytes(StandardCharsets.UTF_8))));
        json("/api/release/latest", 200, latest.toString());
    }

    public static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        return bytes.toByteArray();
    }

    public long count(String path) { return requests.stream().filter(r -> r.path().equals(path)).count(); }

    @Override public void close() { server.stop(0); }

    public static KeyPair ed25519() throws Exception { return KeyPairGenerator.getInstance("Ed25519").generateKeyPair(); }

    public static String base64(byte[] data) { return Base64.getEncoder().encodeToString(data); }

    public static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        signer.update(data);
        return signer.sign();
    }

    /** A gate token as the gate server would sign it: base64url(claims) "." base64url(signature). */
    public static String token(PrivateKey key, String claims) throws Exception {
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String body = url.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        // The signature covers the ASCII base64url body, not the raw claims.
        return body + "." + url.encodeToString(sign(key, body.getBytes(StandardCharsets.US_ASCII)));
    }

    public static String claims(String device, long issued, long expires) {
        // org takes the same value as iat.
        return "{\"v\":1,\"iat\":" + issued + ",\"org\":" + issued + ",\"exp\":" + expires + ",\"dev\":\"" + device + "\"}";
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // A twenty-second deadline with a 20 ms sleep between checks; a condition already true
        // returns at once.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
