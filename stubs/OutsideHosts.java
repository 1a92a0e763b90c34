/*
 * Stand-in for the outside hosts that the launcher and the release tool name at fixed https addresses:
 * the Minecraft version manifest, version files, libraries and assets (piston-meta, piston-data,
 * libraries.minecraft.net, resources.download.minecraft.net), the Fabric loader profile and maven
 * (meta.fabricmc.net, maven.fabricmc.net), the Adoptium runtime API and the GitHub download. None of their
 * content: it generates a small catalogue at start (and a loader profile or runtime on request) and serves
 * the real hashes and sizes of the bytes it serves.
 *
 * One HTTPS server on loopback with a self-signed certificate for all those names (made with keytool at
 * first start), reached only through the JVM's own settings: https.proxyHost/https.proxyPort name the
 * CONNECT relay this program opens, javax.net.ssl.trustStore names <work dir>/trust.p12 (password changeit).
 *
 *   java stubs/OutsideHosts.java <relay port> <work dir> <game version>...
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OutsideHosts {
    private static final String META = "piston-meta.mojang.com";
    private static final String DATA = "piston-data.mojang.com";
    private static final String LIBRARIES = "libraries.minecraft.net";
    private static final String ASSETS = "resources.download.minecraft.net";
    private static final List<String> HOSTS = List.of(META, DATA, LIBRARIES, ASSETS, "meta.fabricmc.net",
            "maven.fabricmc.net", "repo1.maven.org", "api.adoptium.net", "github.com",
            "objects.githubusercontent.com", "release-assets.githubusercontent.com");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern PROFILE = Pattern.compile("/v2/versions/loader/([A-Za-z0-9._+-]{1,40})/([A-Za-z0-9._+-]{1,40})/profile/json");
    private static final Pattern RUNTIME = Pattern.compile("/v3/assets/latest/([0-9]{1,2})/hotspot");
    /** "host/path" → the bytes served there */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int relayPort = Integer.parseInt(args[0]);
        Path work = Path.of(args[1]);
        Files.createDirectories(work);
        StringBuilder versions = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            String json = version(args[i]);
            String sha1 = hex("SHA-1", json.getBytes(StandardCharsets.UTF_8));
            versions.append(i > 2 ? "," : "").append("{\"id\":\"").append(args[i]).append("\",\"type\":\"release\",\"url\":\"")
                    .append(put(META, "/v1/packages/" + sha1 + "/" + args[i] + ".json", json.getBytes(StandardCharsets.UTF_8)))
                    .append("\",\"sha1\":\"").append(sha1).append("\"}");
        }
        // The manifest lists only the versions given on the command line, with the first one as
        // the latest release. The real Mojang manifest lists every release and snapshot, also
        // names latest.snapshot, and gives each entry time, releaseTime and complianceLevel, none
        // of which appear here.
        put(META, "/mc/game/version_manifest_v2.json", ("{\"latest\":{\"release\":\"" + args[2]
                + "\"},\"versions\":[" + versions + "]}").getBytes(StandardCharsets.UTF_8));

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(work)));
        https.createContext("/", OutsideHosts::serve);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        try (ServerSocket relay = new ServerSocket(relayPort, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Outside hosts stand-in: CONNECT relay on 127.0.0.1:" + relayPort + ", trust store "
                    + work.resolve("trust.p12") + ", versions " + String.join(" ", List.of(args).subList(2, args.length)));
            while (true) {
                Socket client = relay.accept();
                new Thread(() -> tunnel(client, https.getAddress().getPort())).start();
            }
        }
    }

    /** Key pair and certificate for every host name, and a trust store holding just the certificate. */
    private static SSLContext tls(Path work) throws Exception {
        Path store = work.resolve("outside.p12");
        if (!Files.exists(store)) {
            String san = HOSTS.stream().map(h -> "dns:" + h).collect(Collectors.joining(","));
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "outside", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=outside hosts stand-in", "-validity", "3650", "-ext", "SAN=" + san,
                    "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("outside", keys.getCertificate("outside"));
        Path temp = work.resolve("trust.p12.tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            trust.store(out, PASSWORD);
        }
        Files.move(temp, work.resolve("trust.p12"), StandardCopyOption.REPLACE_EXISTING);
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    /** The version JSON, after putting every file it names into the catalogue. */
    private static String version(String id) throws IOException {
        String[][] vanilla = {
            {"com.mojang:brigadier:1.3.10", null},
            {"org.lwjgl:lwjgl:3.3.3", null},
            {"org.lwjgl:lwjgl:3.3.3:natives-windows", "[{\"action\":\"allow\",\"os\":{\"name\":\"windows\"}}]"},
            {"org.lwjgl:lwjgl:3.3.3:natives-linux", null},
            {"ca.weblite:java-objc-bridge:1.1", "[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}]"},
            {"org.ow2.asm:asm:9.6", null},
        };
        StringBuilder libraries = new StringBuilder();
        for (String[] lib : vanilla) {
            String path = mavenPath(lib[0]);
            byte[] jar = jar(lib[0]);
            libraries.append(libraries.length() > 0 ? "," : "").append("{\"name\":\"").append(lib[0])
                    .append("\",\"downloads\":{\"artifact\":").append(file("\"path\":\"" + path + "\",", LIBRARIES, "/" + path, jar))
                    .append("}").append(lib[1] == null ? "" : ",\"rules\":" + lib[1]).append("}");
        }
        byte[] client = jar("client " + id);
        String clientFile = file("", DATA, "/v1/objects/" + hex("SHA-1", client) + "/client.jar", client);

        byte[] lang = ("{\"stand-in\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8);
        byte[] icon = ("icon of " + id).getBytes(StandardCharsets.UTF_8);
        String objects = "{\"objects\":{" + object("minecraft/lang/ru_ru.json", lang) + "," + object("icons/icon_16x16.png", icon)
                + "," + object("minecraft/lang/ru_ru_copy.json", lang) + "}}";
        byte[] index = objects.getBytes(StandardCharsets.UTF_8);
        String indexFile = file("\"id\":\"" + id + "\",", META, "/v1/packages/" + hex("SHA-1", index) + "/" + id + ".json", index);

        byte[] logging = "<Configuration status=\"WARN\"><Appenders/><Loggers/></Configuration>\n".getBytes(StandardCharsets.UTF_8);
        String loggingFile = file("\"id\":\"client-1.12.xml\",", DATA, "/v1/objects/" + hex("SHA-1", logging) + "/client-1.12.xml", logging);

        return """
            {"id":"%1$s","type":"release","mainClass":"net.minecraft.client.main.Main","assets":"%1$s",
             "assetIndex":%2$s,
             "downloads":{"client":%3$s},
             "javaVersion":{"component":"java-runtime-delta","majorVersion":21},
             "logging":{"client":{"argument":"-Dlog4j.configurationFile=${path}","type":"log4j2-xml","file":%4$s}},
             "libraries":[%5$s],
             "arguments":{
              "jvm":[{"rules":[{"action":"allow","os":{"name":"osx"}}],"value":["-XstartOnFirstThread"]},
                     {"rules":[{"action":"allow","os":{"arch":"x86"}}],"value":"-Xss1M"},
                     "-Djava.library.path=${natives_directory}","-Dminecraft.launcher.brand=${launcher_name}",
                     "-Dminecraft.launcher.version=${launcher_version}","-cp","${classpath}"],
              "game":["--username","${auth_player_name}","--version","${version_name}","--gameDir","${game_directory}",
                      "--assetsDir","${assets_root}","--assetIndex","${assets_index_name}","--uuid","${auth_uuid}",
                      "--accessToken","${auth_access_token}","--clientId","${clientid}","--xuid","${auth_xuid}",
                      "--versionType","${version_type}",
                      {"rules":[{"action":"allow","features":{"is_demo_user":true}}],"value":"--demo"}]}}
            """.formatted(id, indexFile, clientFile, loggingFile, libraries);
    }

    private static String object(String name, byte[] data) {
        String hash = hex("SHA-1", data);
        put(ASSETS, "/" + hash.substring(0, 2) + "/" + hash, data);
        return "\"" + name + "\":{\"hash\":\"" + hash + "\",\"size\":" + data.length + "}";
    }

    /** Puts the file into the catalogue and describes it as {fields…, sha1, size, url}. */
    private static String file(String fields, String host, String path, byte[] data) {
        return "{" + fields + "\"sha1\":\"" + hex("SHA-1", data) + "\",\"size\":" + data.length + ",\"url\":\"" + put(host, path, data) + "\"}";
    }

    private static String put(String host, String path, byte[] data) {
        FILES.put(host + path, data);
        return "https://" + host + path;
    }

    /** Answers from the catalogue, or makes a loader profile, a maven jar or a runtime on request. */
    private static byte[] find(String host, String path) throws IOException {
        byte[] data = FILES.get(host + path);
        if (data != null) return data;
        Matcher m;
        // Any pair of names that fits the pattern gets a profile here, with a three-entry library
        // list. The real Fabric meta service answers only for game and loader versions it knows,
        // and its profiles list more libraries.
        if (host.equals("meta.fabricmc.net") && (m = PROFILE.matcher(path)).matches()) {
            return """
                {"id":"fabric-loader-%2$s-%1$s","inheritsFrom":"%1$s","type":"release",
                 "mainClass":"net.fabricmc.loader.impl.launch.knot.KnotClient",
                 "arguments":{"game":[],"jvm":["-DFabricMcEmu= net.minecraft.client.main.Main "]},
                 "libraries":[{"name":"org.ow2.asm:asm:9.7","url":"https://maven.fabricmc.net/"},
                              {"name":"net.fabricmc:intermediary:%1$s","url":"https://maven.fabricmc.net/"},
                              {"name":"net.fabricmc:fabric-loader:%2$s","url":"https://maven.fabricmc.net"}]}
                """.formatted(m.group(1), m.group(2)).getBytes(StandardCharsets.UTF_8);
        }
        // Every .jar path on the Fabric maven gets a generated jar whose only content is its own
        // path, whereas the real repository answers 404 for artifacts it does not hold. Requests
        // for .pom or .sha1 files fall through to 404 here.
        if (host.equals("maven.fabricmc.net") && path.endsWith(".jar")) return jar(path);
        // The Adoptium API filters by the os, architecture and image_type query parameters, but
        // nothing here reads the query. Every request for a major version gets the same single
        // Windows x64 JRE entry, along with a matching GitHub download put into the catalogue.
        if (host.equals("api.adoptium.net") && (m = RUNTIME.matcher(path)).matches()) {
            String java = m.group(1);
            String name = "OpenJDK" + java + "U-jre_x64_windows_hotspot_stand-in.zip";
            byte[] zip = runtime("jdk-" + java + "-jre");
            String link = put("github.com", "/adoptium/temurin" + java + "-binaries/releases/download/jdk-" + java
                    + "-stand-in/" + name, zip);
            return ("[{\"binary\":{\"os\":\"windows\",\"architecture\":\"x64\",\"image_type\":\"jre\",\"package\":{\"name\":\""
                    + name + "\",\"link\":\"" + link + "\",\"checksum\":\"" + hex("SHA-256", zip) + "\",\"size\":" + zip.length
                    + "}},\"release_name\":\"jdk-" + java + "-stand-in\",\"version\":{\"major\":" + java + "}}]")
                    .getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            byte[] data = find(host, exchange.getRequestURI().getPath());
            if (data == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
        }
    }

    /** One CONNECT: answers 200 and then copies bytes both ways between the client and the HTTPS server. */
    private static void tunnel(Socket client, int port) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0 || head.size() > 16384) return;
                head.write(b);
            }
            OutputStream out = client.getOutputStream();
            if (!head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread back = new Thread(() -> {
                try {
                    server.getInputStream().transferTo(out);
                    client.shutdownOutput();
                } catch (IOException ignored) {
                }
            });
            back.start();
            in.transferTo(server.getOutputStream());
            server.shutdownOutput();
            back.join();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /** A Java runtime's shape: one top folder with bin/java and bin/java.exe; not a working JVM. */
    private static byte[] runtime(String top) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : List.of("bin/java", "bin/java.exe", "release")) {
                ZipEntry entry = new ZipEntry(top + "/" + name);
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(("stand-in runtime file " + name + "; set the launcher's Java path to a real java\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A small jar made from its name, the same bytes each time. */
    private static byte[] jar(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String[] entry : new String[][] {{"META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n\r\n"}, {"stand-in.txt", name + "\n"}}) {
                ZipEntry e = new ZipEntry(entry[0]);
                e.setTime(0);
                zip.putNextEntry(e);
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String mavenPath(String name) {
        String[] p = name.split(":");
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2] + (p.length > 3 ? "-" + p[3] : "") + ".jar";
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
