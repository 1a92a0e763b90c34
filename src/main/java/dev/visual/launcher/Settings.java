/*
 * Holds the launcher's local settings as public fields, kept as pretty-printed JSON. load reads
 * the file with Gson, and fields absent from the JSON keep their initializer defaults. Both load
 * and save run sanitize, so values read from disk or set by callers are brought back into range.
 * save writes a sibling temp file and then moves it over the target, and safeExtraJvm and
 * randomNick build values that are checked against the same rules.
 */
package dev.visual.launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

/** Локальные настройки загрузчика. Токены не хранятся. */
public final class Settings {
    /**
     * Nicknames are 3 to 16 ASCII letters, digits or underscores.
     */
    public static final Pattern NICK = Pattern.compile("[A-Za-z0-9_]{3,16}");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public String nick = "Player";
    public List<String> accounts = new ArrayList<>(List.of("Player"));
    public int ramMb = 4096;
    public int width = 0, height = 0;
    public boolean fullscreen = false;
    public String javaPath = "";
    public String extraJvm = "";
    public String gameDir = "";
    public long lastIssued = 0;
    public String lastVersion = "";

    public static Settings load(Path file) {
        try {
            // Files of a million bytes or more are skipped. A parse or IO failure, or an empty
            // file that parses to null, falls back to new defaults.
            if (Files.isRegularFile(file) && Files.size(file) < 1_000_000) {
                Settings s = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Settings.class);
                if (s != null) { s.sanitize(); return s; }
            }
        } catch (Exception ignored) { /* повреждённые настройки заменяются значениями по умолчанию */ }
        return new Settings();
    }

    public void save(Path file) throws IOException {
        sanitize();
        Files.createDirectories(file.getParent());
        // The temp file is a sibling of the target, for example settings.json.tmp, so the move
        // stays on one filesystem. When an atomic move is not supported, a plain replacing move is
        // used.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, GSON.toJson(this), StandardCharsets.UTF_8);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
    }

    public void sanitize() {
        if (accounts == null) accounts = new ArrayList<>();
        // Accounts keep only non-null valid nicks, first occurrence wins, and at most 30 are kept;
        // ["ab","Steve","Steve"] becomes ["Steve"].
        accounts = new ArrayList<>(accounts.stream().filter(n -> n != null && NICK.matcher(n).matches()).distinct().limit(30).toList());
        if (nick == null || !NICK.matcher(nick).matches()) nick = accounts.isEmpty() ? "Player" : accounts.get(0);
        if (!accounts.contains(nick)) accounts.add(nick);           // активный ник всегда есть в списке аккаунтов
        // RAM is clamped to 1024–65536 MB (512 becomes 1024), and a width or height outside
        // 0–16384 is reset to 0.
        ramMb = Math.max(1024, Math.min(65536, ramMb));
        width = width >= 0 && width <= 16384 ? width : 0;
        height = height >= 0 && height <= 16384 ? height : 0;
        if (javaPath == null) javaPath = "";
        if (gameDir == null) gameDir = "";
        // extraJvm is cut to its first 400 characters, and sanitize must run before safeExtraJvm
        // because that method assumes extraJvm is non-null.
        extraJvm = extraJvm == null ? "" : (extraJvm.length() > 400 ? extraJvm.substring(0, 400) : extraJvm);
        if (lastVersion == null) lastVersion = "";
    }

    /** Пропускает дополнительные JVM-флаги, отбрасывая агенты, подмену classpath/модулей и свойства fabric./visual. */
    public List<String> safeExtraJvm() {
        List<String> out = new ArrayList<>();
        // Flags are split on whitespace and compared in lower case, and any flag containing
        // "attach" anywhere is rejected.
        for (String raw : extraJvm.trim().split("\\s+")) {
            if (raw.isEmpty()) continue;
            String a = raw.toLowerCase(Locale.ROOT);
            boolean bad = a.startsWith("-javaagent") || a.startsWith("-agentlib") || a.startsWith("-agentpath")
                    || a.startsWith("-xbootclasspath") || a.startsWith("-xrun") || a.startsWith("-dfabric.")
                    || a.startsWith("-dvisual.") || a.startsWith("-djava.class.path") || a.contains("attach")
                    || a.startsWith("--patch-module") || a.startsWith("--add-modules") || a.startsWith("--class-path")
                    || a.startsWith("--module-path") || a.startsWith("--upgrade-module-path") || a.startsWith("-djava.system.class.loader");
            // A kept flag must also be a dash followed by 1 to 100 characters from a small set.
            // "-Xmx2G -XX:+UseG1GC -javaagent:a.jar" gives [-Xmx2G, -XX:+UseG1GC], and quotes,
            // spaces or "@" drop a flag.
            if (!bad && raw.matches("-[A-Za-z0-9:=+._,/-]{1,100}")) out.add(raw);
        }
        return out;
    }

    public static String randomNick() {
        String[] adjectives = {"Frosty", "Lunar", "Silent", "Amber", "Quartz", "Misty", "Neon", "Velvet"};
        String[] animals = {"Fox", "Owl", "Lynx", "Wolf", "Crow", "Otter", "Hawk", "Moth"};
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // There are 8×8 name pairs with a suffix from 10 to 99, such as LunarOwl42. Lengths run
        // from 9 to 13, so the result always matches NICK.
        return adjectives[random.nextInt(adjectives.length)] + animals[random.nextInt(animals.length)]
                + (10 + random.nextInt(90));
    }
}
