/*
 * Starts the launcher: sets the unix-domain socket directory, takes a file lock under the home
 * directory so one instance runs, starts Service and UiServer, and opens a UI window. Window
 * choice falls from a native helper executable to a browser in app mode to the default browser.
 * main then polls once a second until the native window exits or, without it, until the UI goes
 * idle or is never opened, and exits; a shutdown hook stops the service and server.
 */
package dev.visual.launcher;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

/** Точка запуска лаунчера. */
public final class Main
{
    private Main()
    {
    }

    /** Короткий общий путь для UDS-сокетов защиты, чтобы длинный путь не
        упирался в лимит имени unix-domain socket. */
    public static Path socketDir()
    {
        String drive = System.getenv("SystemDrive");
        // Falls back to C: when SystemDrive is unset or blank; any failure creating the folder
        // falls back to java.io.tmpdir.
        Path dir = Path.of((drive != null && !drive.isBlank() ? drive : "C:") + "\\", "ElaisTmp");
        try
        {
            Files.createDirectories(dir);
            return dir;
        }
        catch (Exception e)
        {
            return Path.of(System.getProperty("java.io.tmpdir"));
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Set before anything opens sockets; GameLauncher passes the same directory to the game.
        System.setProperty("jdk.net.unixdomain.tmpdir", socketDir().toString());
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        boolean development = Boolean.getBoolean("elais.dev");
        Path root = home();
        Files.createDirectories(root);

        // Второй экземпляр лаунчера сразу выходит, не трогая файлы первого.
        FileChannel lock = FileChannel.open(root.resolve(".lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        // tryLock returns null when another process holds the lock; the channel is never closed,
        // so the lock lasts until this JVM exits.
        if (lock.tryLock() == null)
        {
            return;
        }

        Service service = new Service(LauncherConfig.load(development), root);
        service.start();

        UiServer server = new UiServer(service, () -> System.exit(0));
        // Runs on each System.exit below, including the one in the UI exit callback.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            service.shutdown();
            server.stop();
        }));
        server.start();

        Process window = null;
        boolean nativeWindow = false;
        if (!Boolean.getBoolean("elais.nowindow"))
        {
            window = openNativeWindow(server.url());
            nativeWindow = window != null;
            // Если нативное окно в первые секунды завершилось с ошибкой,
            // открываем интерфейс в браузере.
            if (nativeWindow && window.waitFor(3, TimeUnit.SECONDS) && window.exitValue() != 0)
            {
                window = null;
                nativeWindow = false;
            }
            if (!nativeWindow)
            {
                window = openWindow(server.url(), root);
            }
        }
        System.out.println("Elais Launcher: " + server.url());

        // Ждём закрытия нативного окна, а без него — простоя интерфейса.
        do
        {
            Thread.sleep(1000);
        }
        // Checked after each one-second sleep; with a native window only the window process
        // matters.
        while (nativeWindow
                ? window.isAlive()
                : !server.idleTooLong() && !server.neverOpened());
        // Only a browser window started in app mode is destroyed; with the default browser window
        // is null.
        if (window != null && window.isAlive())
        {
            window.destroy();
        }
        System.exit(0);
    }

    /** Запускает ElaisWindow.exe рядом с приложением (или путь из elais.window);
        null, если его нет или запуск не удался. */
    static Process openNativeWindow(String url)
    {
        try
        {
            Path host = null;
            String override = System.getProperty("elais.window");
            if (override != null && !override.isBlank())
            {
                host = Path.of(override);
            }
            else
            {
                String app = System.getProperty("jpackage.app-path");
                // jpackage.app-path is set by a jpackage launcher; without it and without an
                // override no helper is looked for.
                if (app != null) host = Path.of(app).toAbsolutePath().getParent().resolve("ElaisWindow.exe");
            }
            if (host == null || !Files.isRegularFile(host)) return null;
            // The helper runs from its own folder and gets the UI URL as its only argument.
            return new ProcessBuilder(host.toString(), url).directory(host.getParent().toFile()).start();
        }
        catch (Exception broken)
        {
            return null;
        }
    }

    /** Рабочий каталог: elais.home или ELAIS_HOME, иначе %APPDATA%\Elais
        или ~/.elais. */
    static Path home()
    {
        // The system property takes precedence over the environment variable.
        String override = System.getProperty("elais.home", System.getenv("ELAIS_HOME"));
        if (override != null && !override.isBlank()) return Path.of(override);
        String appData = System.getenv("APPDATA");
        return appData != null ? Path.of(appData, "Elais")
                : Path.of(System.getProperty("user.home"), ".elais");
    }

    /** Открывает интерфейс в Edge/Chrome в режиме приложения, иначе в браузере
        по умолчанию; возвращает процесс окна или null. */
    static Process openWindow(String url, Path root)
    {
        Path profile = root.resolve("ui-profile");
        String[] candidates = {
            System.getenv("ProgramFiles(x86)") + "\\Microsoft\\Edge\\Application\\msedge.exe",
            System.getenv("ProgramFiles") + "\\Microsoft\\Edge\\Application\\msedge.exe",
            System.getenv("ProgramFiles") + "\\Google\\Chrome\\Application\\chrome.exe",
            System.getenv("ProgramFiles(x86)") + "\\Google\\Chrome\\Application\\chrome.exe",
            System.getenv("LOCALAPPDATA") + "\\Google\\Chrome\\Application\\chrome.exe",
        };
        for (String candidate : candidates)
        {
            // An unset variable concatenates as "null\...", so the prefix check skips it.
            if (candidate == null || candidate.startsWith("null")) continue;
            if (new File(candidate).isFile())
            {
                try
                {
                    // A separate profile directory under root keeps the UI apart from the user's
                    // normal browser profile; if starting fails, the next candidate is tried.
                    return new ProcessBuilder(candidate, "--app=" + url,
                            "--user-data-dir=" + profile, "--window-size=1180,740",
                            "--no-first-run", "--disable-features=Translate",
                            "--disable-extensions").start();
                }
                catch (Exception ignored)
                {
                }
            }
        }
        // No browser executable found: the default browser opens and null is returned, so main
        // waits for the UI to go idle.
        UiServer.browse(url);
        return null;
    }
}
