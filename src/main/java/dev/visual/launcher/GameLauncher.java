/*
 * Builds the command line that starts the game JVM and then starts it. command() picks the Java
 * executable, puts the bootstrap jar and the release libraries on the classpath, and fills a
 * placeholder map that substitute() uses to expand ${name} tokens in the release's JVM and game
 * arguments. The bootstrap main class is launched first and receives the payload path, the
 * verified-session directory and a report file before the release's main class and game arguments.
 * start() prunes old verified sessions, creates the working directories, strips inherited JVM
 * environment variables, starts the process and streams its merged output line by line to a
 * consumer.
 */
package dev.visual.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Собирает команду запуска игры и запускает процесс.
 */
public final class GameLauncher {

    /**
     * Only supplies on-disk locations here (Java, bootstrap, payload, libraries, assets, logging
     * config); nothing in this class triggers downloads.
     */
    private final Installer installer;
    private final Release release;
    private final Settings settings;
    private final Path root;

    public GameLauncher(Installer installer, Release release, Settings settings, Path root)
    {
        this.installer = installer;
        this.release = release;
        this.settings = settings;
        this.root = root;
    }

    public Path gameDir()
    {
        // A blank setting falls back to root/game; any other value is used as given, not resolved
        // against root.
        return settings.gameDir.isBlank() ? root.resolve("game") : Path.of(settings.gameDir);
    }

    /** Офлайн-UUID Minecraft из ника. */
    public static UUID offlineUuid(String nick)
    {
        // Name-based (MD5, version 3) UUID of "OfflinePlayer:" plus the nick, so one nick always
        // yields the same UUID; a null nick is concatenated as the text "null".
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + nick).getBytes(StandardCharsets.UTF_8));
    }

    /** Главный класс загрузчика, через который запускается игра. */
    public static final String BOOTSTRAP_MAIN = "dev.visual.protection.loader.FabricPayloadLauncher";

    public List<String> command() throws IOException
    {
        // A blank javaPath means the runtime the installer unpacks; the check below fails early
        // with a readable message instead of a ProcessBuilder error.
        Path javaExe = settings.javaPath.isBlank() ? installer.javaExecutable()
                : Path.of(settings.javaPath);
        if (!Files.isRegularFile(javaExe))
        {
            throw new IOException("Java не найдена: " + javaExe);
        }
        Path natives = root.resolve("natives");

        List<String> classpath = new ArrayList<>();
        // Bootstrap jar first, then libraries in release order; classpath order decides which copy
        // wins when a class appears in several jars.
        classpath.add(installer.bootstrap().toString());
        for (Release.Lib lib : release.libraries())
        {
            classpath.add(installer.library(lib).toString());
        }

        // Values for ${name} placeholders in release arguments; a placeholder whose key is missing
        // here expands to an empty string.
        Map<String, String> values = new HashMap<>();
        values.put("natives_directory", natives.toString());
        values.put("launcher_name", "Elais");
        values.put("launcher_version", release.version());
        values.put("auth_player_name", settings.nick);
        values.put("version_name", release.minecraft());
        values.put("game_directory", gameDir().toString());
        values.put("assets_root", installer.assetsDir().toString());
        values.put("assets_index_name", release.assets().id());
        values.put("auth_uuid", offlineUuid(settings.nick).toString());
        values.put("auth_access_token", "0");
        values.put("clientid", "");
        values.put("auth_xuid", "");
        values.put("version_type", "release");
        // ${path} only matters for the logging argument; without a logging config it expands to
        // empty.
        values.put("path", installer.loggingFile() == null ? "" : installer.loggingFile().toString());

        List<String> command = new ArrayList<>();
        command.add(javaExe.toString());
        // Max heap is ramMb and initial heap is capped at 1024 MB: ramMb 4096 gives -Xmx4096M
        // -Xms1024M, ramMb 768 gives 768M for both.
        command.add("-Xmx" + settings.ramMb + "M");
        command.add("-Xms" + Math.min(settings.ramMb, 1024) + "M");
        command.add("-XX:+DisableAttachMechanism");
        // Passes the same short socket directory Main sets for the launcher itself, so both
        // processes put unix-domain sockets in one place.
        command.add("-Djdk.net.unixdomain.tmpdir=" + Main.socketDir());
        // User extras come after the fixed flags and before the release's own JVM arguments.
        command.addAll(settings.safeExtraJvm());

        for (String arg : release.jvmArgs())
        {
            command.add(substitute(arg, values));
        }
        // The logging config is installed beside the libraries; its argument names it by ${path}.
        if (release.logging() != null)
        {
            command.add(substitute(release.logging().argument(), values));
        }

        // Загрузчик получает путь к payload, каталог проверенных сессий и файл отчёта,
        // затем главный класс игры и её аргументы.
        command.add("-cp");
        // Joined with the platform separator: ';' on Windows, ':' elsewhere.
        command.add(String.join(File.pathSeparator, classpath));
        command.add(BOOTSTRAP_MAIN);
        command.add(installer.payload().toString());
        command.add(root.resolve("verified").toString());
        command.add(root.resolve("logs").resolve("protection-report.properties").toString());
        command.add(release.mainClass());
        for (String arg : release.gameArgs())
        {
            command.add(substitute(arg, values));
        }
        // Size is passed only when both dimensions are positive; 0 in either leaves the window
        // size to the game.
        if (settings.width > 0 && settings.height > 0)
        {
            command.add("--width");
            command.add(Integer.toString(settings.width));
            command.add("--height");
            command.add(Integer.toString(settings.height));
        }
        if (settings.fullscreen)
        {
            command.add("--fullscreen");
        }
        return command;
    }

    /** Оставляет две самые свежие папки проверенных сессий, остальные удаляет. */
    void pruneVerifiedSessions()
    {
        Path dir = root.resolve("verified");
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> list = Files.list(dir))
        {
            // Only entries named verified-session-* count, newest modification time first, so
            // indexes 0 and 1 survive; an entry whose time cannot be read reports 0 and sorts
            // last.
            List<Path> sessions = list.filter(p -> p.getFileName().toString().startsWith("verified-session-"))
                    .sorted(Comparator.comparingLong((Path p) -> p.toFile().lastModified()).reversed()).toList();
            // With five sessions, indexes 2, 3 and 4 are deleted; with two or fewer the loop does
            // nothing.
            for (int i = 2; i < sessions.size(); i++)
            {
                Installer.deleteTree(sessions.get(i));
            }
        }
        catch (IOException ignored)
        {
        }
    }

    static String substitute(String arg, Map<String, String> values)
    {
        StringBuilder out = new StringBuilder();
        // Matches ${...} with any text except '}' inside, so
        // "-Djava.library.path=${natives_directory}" becomes the natives path and "${unknown}"
        // becomes empty; quoteReplacement keeps '$' and '\' in values such as Windows paths
        // literal.
        Matcher matcher = Pattern.compile("\\$\\{([^}]*)}").matcher(arg);
        while (matcher.find())
        {
            matcher.appendReplacement(out, Matcher.quoteReplacement(
                    values.getOrDefault(matcher.group(1), "")));
        }
        // Copies the text after the last match, or the whole argument when nothing matched.
        matcher.appendTail(out);
        return out.toString();
    }

    /** Запускает и отдаёт вывод процесса построчно. Возвращает процесс, чтобы
        наблюдатель мог дождаться выхода. */
    public Process start(Consumer<String> sink) throws IOException
    {
        // Runs before the new game starts, so it only sees sessions left by earlier runs.
        pruneVerifiedSessions();
        Files.createDirectories(gameDir());
        Files.createDirectories(root.resolve("logs"));
        Files.createDirectories(root.resolve("natives"));

        // command() is evaluated here, so a missing Java throws before any process exists; stderr
        // is merged into stdout so one reader sees both.
        ProcessBuilder builder = new ProcessBuilder(command()).directory(gameDir().toFile()).redirectErrorStream(true);
        // Игра не должна наследовать чужие JVM-настройки из окружения.
        for (String name : List.of("JAVA_TOOL_OPTIONS", "JDK_JAVA_OPTIONS", "_JAVA_OPTIONS", "CLASSPATH"))
        {
            builder.environment().remove(name);
        }
        Process process = builder.start();
        // The output must be drained or the child can block on a full pipe; the loop ends when the
        // stream closes at process exit or on a read error.
        Thread reader = new Thread(() ->
        {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = lines.readLine()) != null)
                {
                    sink.accept(line);
                }
            }
            catch (IOException ignored)
            {
            }
        }, "Elais-Game-Output");
        // A daemon thread never keeps the launcher JVM alive after main exits.
        reader.setDaemon(true);
        reader.start();
        return process;
    }
}
