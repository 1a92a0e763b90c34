/*
 * Builds a release: the `keygen` command writes a new Ed25519 key pair, and `build` produces the
 * files a launcher downloads. `build` resolves the game plan with `McPlan` and asks the Adoptium
 * API for the latest matching Windows x64 JRE. It then rewrites the bootstrap jar with pinned
 * library hashes, copies the payload, and builds a `Release` from all of these. That `Release` is
 * serialized to JSON and signed with the PKCS#8 private key, and the manifest and signature are
 * written together to latest.json.
 */
package dev.visual.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Собирает публикуемый набор: загрузчик с закреплёнными зависимостями, сборку клиента и подписанный манифест. */
public final class ReleaseTool {
    private ReleaseTool() {}

    /**
     * The first argument picks the command, and `keygen` needs a directory as the second argument;
     * anything else prints usage and exits with status 2.
     */
    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && args[0].equals("keygen")) { keygen(Path.of(args[1])); return; }
        if (args.length >= 1 && args[0].equals("build")) { build(options(args)); return; }
        System.err.println("Использование:\n  keygen <каталог>\n  build --mc 26.2 --loader 0.19.5 --version 1.1.0 --bootstrap <jar> --payload <vpack> --key <release-key.pk8> --base https://домен --out <каталог> --cache <каталог>");
        System.exit(2);
    }

    static void keygen(Path dir) throws Exception {
        Files.createDirectories(dir);
        Path priv = dir.resolve("release-key.pk8");
        // An existing private key is never overwritten, because replacing it would change the key
        // that launchers built with the old public key expect.
        if (Files.exists(priv)) throw new IOException("Ключ уже есть: " + priv + " — не перезаписываю");
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // For Ed25519, getEncoded yields PKCS#8 bytes, the same form that `build` later reads back
        // with PKCS8EncodedKeySpec.
        Files.write(priv, pair.getPrivate().getEncoded());
        // The public key is stored as Base64 of its X.509 encoding, and the same text is printed
        // for embedding into the launcher build.
        Files.writeString(dir.resolve("release-key.pub"), Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        System.out.println("Открытый ключ выпусков (в сборку лаунчера: -DreleaseKey=…):\n" + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
    }

    /**
     * Options are read as name/value pairs starting after the command word, with a leading "--"
     * stripped and a later duplicate winning; for example build --mc 26.2 --out dist gives
     * {mc=26.2, out=dist}, and a trailing value without a pair is dropped.
     */
    private static Map<String, String> options(String[] args) {
        Map<String, String> out = new HashMap<>();
        for (int i = 1; i + 1 < args.length; i += 2) out.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        return out;
    }

    static void build(Map<String, String> o) throws Exception {
        String mc = req(o, "mc"), loader = req(o, "loader"), version = req(o, "version");
        String base = req(o, "base").replaceAll("/+$", "");
        Path out = Path.of(req(o, "out")), cache = Path.of(req(o, "cache"));
        Files.createDirectories(out);

        URI baseUri = URI.create(base);
        // This fetcher is given only the base host and meta.fabricmc.net, and the flag is true
        // only when the base URL uses plain http.
        var fetch = new Fetch(List.of(baseUri.getHost(), "meta.fabricmc.net"), "http".equals(baseUri.getScheme()), "ElaisReleaseTool");
        System.out.println("Разбираем Minecraft " + mc + " и Fabric " + loader + "…");
        McPlan.Plan plan = McPlan.resolve(fetch, mc, loader, cache);
        System.out.println("Библиотек в classpath (с client.jar): " + plan.libraries().size());

        // Свежая ссылка Adoptium на JRE нужной версии; размер и контрольная сумма берутся из их ответа.
        String api = "https://api.adoptium.net/v3/assets/latest/" + plan.java() + "/hotspot?architecture=x64&image_type=jre&os=windows";
        var adoptium = new Fetch(List.of("api.adoptium.net"), false, "ElaisReleaseTool");
        // Only the first asset is used, and an empty array throws.
        JsonObject pkg = JsonParser.parseString(new String(adoptium.bytes(api, Map.of(), Fetch.MAX_JSON), StandardCharsets.UTF_8))
                .getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("binary").getAsJsonObject("package");
        Release.Entry runtime = new Release.Entry(pkg.get("name").getAsString(), pkg.get("link").getAsString(),
                pkg.get("checksum").getAsString(), pkg.get("size").getAsLong());

        Path bootstrapIn = Path.of(req(o, "bootstrap"));
        Path bootstrapOut = out.resolve("visual-protection-launcher.jar");
        // The bootstrap must be rewritten before it is hashed, because the published sha256 and
        // size describe the pinned jar rather than the input jar.
        pinBootstrap(bootstrapIn, bootstrapOut, plan.libraries());

        Path payloadIn = Path.of(req(o, "payload"));
        Path payloadOut = out.resolve("visual-client-" + version + ".vpack");
        // The payload is copied unchanged under a versioned name, so version 1.1.0 gives
        // visual-client-1.1.0.vpack; an earlier file of that name is replaced.
        Files.copy(payloadIn, payloadOut, StandardCopyOption.REPLACE_EXISTING);

        // Both download URLs point at the base server under the output file's own name, so those
        // files must be uploaded under exactly these names.
        var bootstrap = new Release.Entry(bootstrapOut.getFileName().toString(),
                base + "/api/release/file/" + bootstrapOut.getFileName(), Hashes.sha256(bootstrapOut), Files.size(bootstrapOut));
        var payload = new Release.Entry(payloadOut.getFileName().toString(),
                base + "/api/release/file/" + payloadOut.getFileName(), Hashes.sha256(payloadOut), Files.size(payloadOut));

        var release = new Release(1, version, mc, loader, plan.java(), System.currentTimeMillis(), bootstrap, payload,
                runtime, plan.libraries(), plan.assets(), plan.logging(), plan.mainClass(), plan.jvmArgs(), plan.gameArgs());
        // The release's own validate check runs against the current time before anything is
        // signed.
        release.validate(System.currentTimeMillis());
        // The manifest is serialized once, and this exact string is both signed and stored, so the
        // verified bytes match the published text.
        String manifest = new Gson().toJson(release);

        // The key file must hold the PKCS#8 bytes that keygen writes; any other content fails in
        // generatePrivate.
        PrivateKey key = KeyFactory.getInstance("Ed25519")
                .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Path.of(req(o, "key")))));
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        // The signature covers the UTF-8 bytes of the manifest string, so a verifier must check
        // the stored string's UTF-8 bytes and not a re-serialized form.
        signer.update(manifest.getBytes(StandardCharsets.UTF_8));
        var latest = new JsonObject();
        latest.addProperty("manifest", manifest);
        latest.addProperty("signature", Base64.getEncoder().encodeToString(signer.sign()));
        Files.writeString(out.resolve("latest.json"), latest.toString(), StandardCharsets.UTF_8);
        System.out.println("Готово: " + out.toAbsolutePath() + "\n  загрузчик " + bootstrap.sha256() + "\n  сборка    " + payload.sha256());
    }

    /** Подменяет в загрузчике dependencies.properties списком sha256 зависимостей; ZIP пересобирается с нулевыми датами. */
    static void pinBootstrap(Path in, Path out, List<Release.Lib> libs) throws IOException {
        // Pins follow library order as count plus entry.i.name and entry.i.sha256; two libraries
        // give count=2 and keys up to entry.1.sha256.
        var pins = new Properties();
        pins.setProperty("count", Integer.toString(libs.size()));
        for (int i = 0; i < libs.size(); i++) {
            pins.setProperty("entry." + i + ".name", libs.get(i).name());
            pins.setProperty("entry." + i + ".sha256", libs.get(i).sha256());
        }
        StringWriter text = new StringWriter();
        pins.store(text, null);
        // The jar is copied entry by entry into a new zip, keeping only each entry's name and
        // zeroing its time.
        try (ZipFile source = new ZipFile(in.toFile());
             OutputStream raw = Files.newOutputStream(out);
             ZipOutputStream zip = new ZipOutputStream(raw)) {
            Enumeration<? extends ZipEntry> entries = source.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                var copy = new ZipEntry(entry.getName());
                copy.setTime(0);
                zip.putNextEntry(copy);
                // Only an existing dependencies.properties entry is replaced, so a source jar
                // without that entry gets no pins. The text is written as ISO-8859-1, the encoding
                // that Properties.load(InputStream) reads.
                if (entry.getName().equals("META-INF/visual-protection/dependencies.properties"))
                    zip.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
                else if (!entry.isDirectory()) try (InputStream in2 = source.getInputStream(entry)) { in2.transferTo(zip); }
                // Directory entries are written with no data and closed like any other entry.
                zip.closeEntry();
            }
        }
    }

    /**
     * A missing or blank option stops the build with an IOException that names the option.
     */
    private static String req(Map<String, String> o, String key) throws IOException {
        String v = o.get(key);
        if (v == null || v.isBlank()) throw new IOException("Не задан параметр --" + key);
        return v;
    }
}
