/*
 * Holds a signed release manifest and decides whether it may be used. parse checks the raw text
 * length and verifies an Ed25519 signature over its UTF-8 bytes with the given key. Only then does
 * it map the JSON onto the record with Gson and call validate. validate checks each field against
 * fixed patterns and limits and throws Invalid at the first violation. placeholders restricts the
 * launch arguments.
 */
package dev.visual.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Подписанный манифест выпуска (формат 1).
 *
 * @param libraries полный список игровых библиотек плюс client.jar майнкрафта. Пустой список
 *     считается ошибкой.
 */
public record Release(
    int schema,
    String version,
    String minecraft,
    String loader,
    int java,
    long issued,
    Release.Entry bootstrap,
    Release.Entry payload,
    Release.Entry runtime,
    List<Release.Lib> libraries,
    Release.Assets assets,
    Release.Logging logging,
    String mainClass,
    List<String> jvmArgs,
    List<String> gameArgs) {

  /** Файл: имя, URL, SHA-256 и размер. */
  public record Entry(String name, String url, String sha256, long size) {}

  /** Библиотека с относительным путём, который проверяется при валидации. */
  public record Lib(String name, String path, String url, String sha256, long size) {}

  /**
   * Describes only the asset index, by id, URL, SHA-1 and size.
   */
  public record Assets(String id, String indexUrl, String indexSha1, long indexSize) {}

  /**
   * argument is a launch argument that validate requires to contain ${path}.
   */
  public record Logging(String name, String url, String sha1, long size, String argument) {}

  /** Максимальное число библиотек в манифесте. */
  public static final int MAX_LIBS = 400;

  /** Максимальный размер одного файла. */
  static final long MAX_FILE = 1_500_000_000L;

  /**
   * One leading letter or digit then up to 119 of letters, digits, dot, underscore, plus or minus,
   * so at most 120 characters and never a slash.
   */
  private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._+-]{0,119}");
  /**
   * One to thirteen slash-separated segments with no leading slash or empty segment; ".." would
   * match as a segment, so validate rejects it separately.
   */
  private static final Pattern PATH = Pattern.compile("[A-Za-z0-9._+-]+(/[A-Za-z0-9._+-]+){0,12}");
  private static final Pattern VERSION = Pattern.compile("[0-9A-Za-z][0-9A-Za-z._+-]{0,40}");
  /** Допустимые подстановки в аргументах запуска. */
  static final Set<String> PLACEHOLDERS =
      Set.of(
          "classpath",
          "natives_directory",
          "launcher_name",
          "launcher_version",
          "auth_player_name",
          "version_name",
          "game_directory",
          "assets_root",
          "assets_index_name",
          "auth_uuid",
          "auth_access_token",
          "clientid",
          "auth_xuid",
          "version_type",
          "path");

  /**
   * Checked exception carrying the message for every rejection raised by parse and validate.
   */
  public static final class Invalid extends Exception {
    public Invalid(String message) {
      super(message);
    }
  }

  /** Проверяет размер манифеста, его Ed25519-подпись и содержимое. */
  public static Release parse(
      String manifest, String signatureBase64, PublicKey key, long nowMs)
      throws Invalid {
    // The 2,000,000 limit counts the string's chars and is checked before any decoding or
    // verification.
    if (manifest == null || manifest.length() > 2_000_000) {
      throw new Invalid("Манифест пуст или слишком велик");
    }
    try {
      // A null signature is treated as blank; undecodable Base64, an unavailable Ed25519 algorithm
      // or an unsuitable key all end in the generic catch below.
      byte[] sig = Base64.getDecoder().decode(signatureBase64 == null ? "" : signatureBase64.trim());
      Signature verifier = Signature.getInstance("Ed25519");
      verifier.initVerify(key);
      verifier.update(manifest.getBytes(StandardCharsets.UTF_8));
      if (!verifier.verify(sig)) throw new Invalid("Подпись манифеста неверна");
    } catch (Invalid failure) {
      throw failure;
    } catch (Exception noSignature) {
      throw new Invalid("Подпись манифеста не проверена");
    }

    Gson gson = new Gson();
    Release release;
    try {
      // Gson runs only after the signature matched, on the same string that was verified.
      release = gson.fromJson(manifest, Release.class);
    } catch (JsonParseException | IllegalArgumentException shape) {
      throw new Invalid("Манифест повреждён");
    }
    if (release == null) throw new Invalid("Манифест пуст");
    release.validate(nowMs);
    return release;
  }

  /**
   * Checks run field by field and stop at the first failure, each with a message naming the
   * offending part.
   */
  void validate(long nowMs) throws Invalid {
    if (schema != 1) throw new Invalid("Неизвестная версия формата манифеста");
    for (String v : new String[] {version, minecraft, loader}) {
      if (v == null || !VERSION.matcher(v).matches()) {
        throw new Invalid("Некорректная версия в манифесте");
      }
    }
    if (java < 17 || java > 99) throw new Invalid("Некорректная версия Java");
    // Допускается расхождение часов не больше суток.
    if (issued <= 0L || issued > nowMs + 86_400_000L) {
      throw new Invalid("Время выпуска из будущего");
    }
    entry(bootstrap, "bootstrap");
    entry(payload, "payload");
    entry(runtime, "runtime");
    // The list must hold 1 to MAX_LIBS entries.
    if (libraries == null || libraries.isEmpty() || libraries.size() > MAX_LIBS) {
      throw new Invalid("Некорректный список библиотек");
    }
    Set<String> names = new HashSet<>();
    for (Lib lib : libraries) {
      if (lib == null
          || lib.name == null
          || !NAME.matcher(lib.name).matches()
          || lib.path == null
          || !PATH.matcher(lib.path).matches()
          || lib.path.contains("..")) {
        throw new Invalid("Некорректная библиотека");
      }
      // Lengths 32 and 20 match SHA-256 and SHA-1 digest sizes; names.add returns false for a name
      // already seen, so two libraries sharing a name are rejected even with different paths.
      if (!Hashes.valid(lib.sha256, 32)
          || lib.size <= 0
          || lib.size > MAX_FILE
          || lib.url == null
          || !names.add(lib.name)) {
        throw new Invalid("Некорректная запись библиотеки: " + lib.name);
      }
    }
    if (assets == null
        || assets.id == null
        || !NAME.matcher(assets.id).matches()
        || !Hashes.valid(assets.indexSha1, 20)
        || assets.indexUrl == null) {
      throw new Invalid("Некорректные ассеты");
    }
    // Logging may be absent; when present, its name must match NAME, its SHA-1 must be valid and
    // its argument must contain ${path}.
    if (logging != null
        && (!NAME.matcher(String.valueOf(logging.name)).matches()
            || !Hashes.valid(logging.sha1, 20)
            || logging.argument == null
            || !logging.argument.contains("${path}"))) {
      throw new Invalid("Некорректная конфигурация логов");
    }
    // Letters, digits, underscore, dot and dollar only, 1 to 200 characters.
    if (mainClass == null || !mainClass.matches("[A-Za-z0-9_.$]{1,200}")) {
      throw new Invalid("Некорректный главный класс");
    }
    placeholders(jvmArgs);
    placeholders(gameArgs);
  }

  /**
   * Shared check for bootstrap, payload and runtime: name by NAME, a 32-byte SHA-256, size in
   * 1..MAX_FILE and a non-null url.
   */
  private static void entry(Entry entry, String what) throws Invalid {
    if (entry == null
        || entry.name == null
        || !NAME.matcher(entry.name).matches()
        || !Hashes.valid(entry.sha256, 32)
        || entry.size <= 0
        || entry.size > MAX_FILE
        || entry.url == null) {
      throw new Invalid("Некорректная запись: " + what);
    }
  }

  /**
   * Rejects a null list or more than 200 arguments; each argument must be non-null, at most 600
   * chars and free of NUL. Every ${...} inside must name an entry of PLACEHOLDERS, so
   * ${auth_player_name} passes while ${user_home} throws.
   */
  private static void placeholders(List<String> args) throws Invalid {
    if (args == null || args.size() > 200) throw new Invalid("Некорректные аргументы запуска");
    Pattern m = Pattern.compile("\\$\\{([^}]*)}");
    for (String arg : args) {
      if (arg == null || arg.length() > 600 || arg.indexOf('\0') >= 0) {
        throw new Invalid("Некорректный аргумент запуска");
      }
      Matcher matcher = m.matcher(arg);
      while (matcher.find()) {
        if (!PLACEHOLDERS.contains(matcher.group(1))) {
          throw new Invalid("Неизвестная подстановка: " + matcher.group(1));
        }
      }
      // Java-агенты, JVMTI и подмена bootclasspath запрещены в любой позиции.
      String lower = arg.toLowerCase(Locale.ROOT);
      if (lower.startsWith("-javaagent")
          || lower.startsWith("-agentlib")
          || lower.startsWith("-agentpath")
          || lower.startsWith("-xbootclasspath")
          // Манифест не может добавлять каталоги модов Fabric.
          || lower.startsWith("-dfabric.addmods")) {
        throw new Invalid("Недопустимый аргумент запуска");
      }
    }
  }
}
