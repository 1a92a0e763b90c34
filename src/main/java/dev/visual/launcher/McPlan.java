/*
 * Turns a Minecraft version id and a Fabric loader version into a launch Plan. resolve reads the
 * version manifest and picks the matching entry. It then fetches and SHA-1-checks the version
 * description, fetches the Fabric profile and hands both to build. build merges the two library
 * lists and downloads each library and the client jar into the cache. It then gathers asset,
 * logging, argument and Java-version data. allowed and args filter rule-guarded entries as for
 * Windows x64, while key and mavenPath derive strings from Maven coordinates.
 */
package dev.visual.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Строит план запуска из метаданных Mojang и Fabric, без нативов других платформ. */
public final class McPlan {
  public static final String MANIFEST_URL = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";

  private McPlan() {}

  /**
   * Result of build: libraries already downloaded into the cache with their SHA-256 and size, plus
   * the launch data; java is the required Java major version.
   */
  public record Plan(
      List<Release.Lib> libraries,
      Release.Assets assets,
      Release.Logging logging,
      String mainClass,
      List<String> jvmArgs,
      List<String> gameArgs,
      int java) {}

  /** Загружает описание версии Mojang и профиль Fabric и строит по ним план. */
  public static Plan resolve(Fetch fetch, String minecraft, String loader, Path cache) throws IOException, InterruptedException {
    // The versions array is scanned for an id equal to minecraft; since the loop never breaks, the
    // last match wins if an id repeats.
    JsonObject manifest = JsonParser.parseString(new String(fetch.bytes(MANIFEST_URL, Map.of(), Fetch.MAX_JSON), StandardCharsets.UTF_8)).getAsJsonObject();
    JsonObject entry = null;
    for (JsonElement e : manifest.getAsJsonArray("versions")) {
      if (e.getAsJsonObject().get("id").getAsString().equals(minecraft)) entry = e.getAsJsonObject();
    }
    if (entry == null) throw new IOException("Версия Minecraft не найдена: " + minecraft);
    byte[] versionBytes = fetch.bytes(entry.get("url").getAsString(), Map.of(), Fetch.MAX_JSON);
    // The version description is parsed only after its SHA-1 equals the hash listed in the
    // manifest entry; a mismatch aborts with IOException before any parsing.
    if (!Hashes.bytes(versionBytes, "SHA-1").equals(entry.get("sha1").getAsString())) throw new IOException("Хеш описания версии не совпал");
    JsonObject version = JsonParser.parseString(new String(versionBytes, StandardCharsets.UTF_8)).getAsJsonObject();
    byte[] profileBytes = fetch.bytes("https://meta.fabricmc.net/v2/versions/loader/" + minecraft + "/" + loader + "/profile/json", Map.of(), Fetch.MAX_JSON);
    JsonObject profile = JsonParser.parseString(new String(profileBytes, StandardCharsets.UTF_8)).getAsJsonObject();
    return build(fetch, version, profile, cache);
  }

  /**
   * Takes already-parsed JSON but still downloads every library and the client jar, so it needs a
   * working fetch and a writable cache directory.
   */
  static Plan build(Fetch fetch, JsonObject version, JsonObject profile, Path cache) throws IOException, InterruptedException {
    // Сначала библиотеки Fabric, потом vanilla. Конфликт версии разрешает ключ group:artifact[:classifier].
    Map<String, Candidate> ordered = new LinkedHashMap<>();
    for (JsonElement e : profile.getAsJsonArray("libraries")) {
      JsonObject lib = e.getAsJsonObject();
      String name = lib.get("name").getAsString();
      String path = mavenPath(name);
      String base = lib.get("url").getAsString();
      // putIfAbsent keeps the first candidate, and Fabric libraries are added before vanilla ones,
      // so Fabric wins a key clash. Size is 0 and the SHA-1 empty when the profile gives none.
      ordered.putIfAbsent(key(name), new Candidate(name, path, base + (base.endsWith("/") ? "" : "/") + path, lib.has("size") ? lib.get("size").getAsLong() : 0L, lib.has("sha1") ? lib.get("sha1").getAsString() : ""));
    }
    // Vanilla entries pass through allowed first, so one whose rules do not match Windows x64 is
    // dropped; native classifiers for other platforms are then dropped by name.
    for (JsonElement e : version.getAsJsonArray("libraries")) {
      JsonObject lib = e.getAsJsonObject();
      if (!allowed(lib.get("rules"))) continue;
      String name = lib.get("name").getAsString();
      // Нативы других ОС и архитектур не берём.
      if (name.contains("natives-windows-arm64") || name.contains("natives-windows-x86") || name.contains("natives-linux") || name.contains("natives-macos")) continue;
      JsonObject artifact = lib.getAsJsonObject("downloads").getAsJsonObject("artifact");
      // Vanilla entries take path, URL, size and SHA-1 from downloads.artifact, so a kept library
      // without that block throws here.
      ordered.putIfAbsent(key(name), new Candidate(name, artifact.get("path").getAsString(), artifact.get("url").getAsString(), artifact.get("size").getAsLong(), artifact.has("sha1") ? artifact.get("sha1").getAsString() : ""));
    }
    List<Release.Lib> libs = new ArrayList<>();
    // Iteration follows LinkedHashMap insertion order, so the returned list keeps Fabric libraries
    // ahead of vanilla ones.
    for (Candidate c : ordered.values()) {
      Path destination = cache.resolve(c.path);
      fetch.file(c.url, Map.of(), destination, c.size, "SHA-1", c.sha1, n -> {});
      // The download is checked against the metadata's SHA-1 where it gives one. The SHA-256 and
      // size recorded here are read from the file on disk after that check.
      libs.add(new Release.Lib(destination.getFileName().toString(), c.path, c.url, Hashes.sha256(destination), Files.size(destination)));
    }
    JsonObject client = version.getAsJsonObject("downloads").getAsJsonObject("client");
    // The client jar is cached under client/<id>/client.jar and appended after every library, with
    // the same relative path recorded in its Lib.
    Path clientFile = cache.resolve("client/" + version.get("id").getAsString() + "/client.jar");
    fetch.file(client.get("url").getAsString(), Map.of(), clientFile, client.get("size").getAsLong(), "SHA-1", client.get("sha1").getAsString(), n -> {});
    libs.add(new Release.Lib("client.jar", "client/" + version.get("id").getAsString() + "/client.jar", client.get("url").getAsString(), Hashes.sha256(clientFile), Files.size(clientFile)));
    JsonObject index = version.getAsJsonObject("assetIndex");
    // Only the asset index reference is recorded; the index itself is not fetched here.
    Release.Assets assets = new Release.Assets(version.get("assets").getAsString(), index.get("url").getAsString(), index.get("sha1").getAsString(), index.get("size").getAsLong());
    Release.Logging logging = null;
    // Logging stays null unless the description has logging.client; when it does, file and
    // argument are required.
    if (version.has("logging") && version.getAsJsonObject("logging").has("client")) {
      JsonObject l = version.getAsJsonObject("logging").getAsJsonObject("client");
      JsonObject f = l.getAsJsonObject("file");
      logging = new Release.Logging(f.get("id").getAsString(), f.get("url").getAsString(), f.get("sha1").getAsString(), f.get("size").getAsLong(), l.get("argument").getAsString());
    }
    // JVM and game arguments are vanilla first with the profile's appended, each list filtered
    // through args.
    List<String> jvm = new ArrayList<>(args(version.getAsJsonObject("arguments").getAsJsonArray("jvm")));
    jvm.addAll(args(profile.getAsJsonObject("arguments").getAsJsonArray("jvm")));
    // Only the first "-cp ${classpath}" pair is removed; i+1 goes before i so the index of the
    // first stays valid, and a lone -cp or a later pair is left in place.
    for (int i = 0; i < jvm.size(); i++) {
      if (jvm.get(i).equals("-cp") && i + 1 < jvm.size() && jvm.get(i + 1).equals("${classpath}")) {
        jvm.remove(i + 1);
        jvm.remove(i);
        break;
      }
    }
    List<String> game = new ArrayList<>(args(version.getAsJsonObject("arguments").getAsJsonArray("game")));
    game.addAll(args(profile.getAsJsonObject("arguments").getAsJsonArray("game")));
    // A description without javaVersion falls back to major version 25.
    int javaMajor = version.has("javaVersion") ? version.getAsJsonObject("javaVersion").get("majorVersion").getAsInt() : 25;
    // The main class comes from the Fabric profile, not from the vanilla description.
    return new Plan(libs, assets, logging, profile.get("mainClass").getAsString(), jvm, game, javaMajor);
  }

  private record Candidate(String name, String path, String url, long size, String sha1) {}

  /**
   * The key drops the version so different versions of one artifact collide:
   * org.lwjgl:lwjgl:3.3.3:natives-windows gives org.lwjgl:lwjgl:natives-windows, and a:b:1.0 gives
   * a:b.
   */
  private static String key(String name) {
    String[] p = name.split(":");
    return p.length > 3 ? p[0] + ":" + p[1] + ":" + p[3] : p[0] + ":" + p[1];
  }

  /**
   * Expects at least group:artifact:version; net.fabricmc:fabric-loader:0.16.0 gives
   * net/fabricmc/fabric-loader/0.16.0/fabric-loader-0.16.0.jar, and a fourth part is appended to
   * the file name as a classifier.
   */
  static String mavenPath(String name) {
    String[] p = name.split(":");
    String file = p[1] + "-" + p[2] + (p.length > 3 ? "-" + p[3] : "") + ".jar";
    return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + file;
  }

  /**
   * A missing rules element allows; otherwise the action of the last matching rule decides, and no
   * match at all means deny. For example [allow, disallow with os windows] yields false, because
   * the second rule matches and comes last.
   */
  static boolean allowed(JsonElement rules) {
    if (rules == null || rules.isJsonNull()) return true;
    boolean allow = false;
    for (JsonElement r : rules.getAsJsonArray()) {
      JsonObject rule = r.getAsJsonObject();
      // Rules conditioned on features never match, so they cannot change the result.
      if (rule.has("features")) continue;
      boolean matches = true;
      if (rule.has("os")) {
        JsonObject os = rule.getAsJsonObject("os");
        if (os.has("name") && !os.get("name").getAsString().equals("windows")) matches = false;
        // Правила оцениваются для Windows x64.
        if (os.has("arch") && !os.get("arch").getAsString().equals("x64") && !os.get("arch").getAsString().equals("amd64")) matches = false;
      }
      if (matches) allow = rule.get("action").getAsString().equals("allow");
    }
    return allow;
  }

  /**
   * Plain strings are kept as they are; an object contributes its value, a single string or each
   * element of an array, only when its rules pass allowed.
   */
  static List<String> args(JsonArray array) {
    List<String> out = new ArrayList<>();
    for (JsonElement e : array) {
      if (e.isJsonPrimitive()) out.add(e.getAsString());
      else {
        JsonObject o = e.getAsJsonObject();
        if (!allowed(o.get("rules"))) continue;
        JsonElement value = o.get("value");
        if (value.isJsonArray()) for (JsonElement v : value.getAsJsonArray()) out.add(v.getAsString());
        else out.add(value.getAsString());
      }
    }
    return out;
  }

  static Gson gson() {
    return new Gson();
  }
}
