/*
 * Runs a game launcher's slow work (site sign-in, fetching and checking the signed release,
 * installing and verifying files, starting the game process) on one daemon worker thread, while a
 * UI polls state() for a JSON snapshot. play and repair check phase, login and gate under the
 * object's monitor, set PREPARING and submit run, which moves phase to INSTALLING and then
 * RUNNING, IDLE or ERROR; the process exit hook later returns RUNNING to IDLE. Progress fields are
 * volatile because the worker writes them and the UI reads them; settings and the bounded log are
 * guarded by the monitor. start() must run before any action that touches the gate, because it
 * creates the AccessGate. The session token lives in session.json, settings in launcher.json and
 * the last accepted release response in release-cache.json.
 */
package dev.visual.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.visual.client.access.AccessGate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Launcher service: does its work on a single background thread and exposes a polled state.
 * Phases: IDLE/PREPARING/INSTALLING/RUNNING/ERROR.
 */
public final class Service {
    /**
     * Sent in the User-Agent header, written to the log at start and reported in every state
     * snapshot.
     */
    public static final String VERSION = "1.0.0";

    public enum Phase { IDLE, PREPARING, INSTALLING, RUNNING, ERROR }

    private static final Gson GSON = new Gson();
    /**
     * Maximum number of retained log lines; log() also cuts each line to 600 characters.
     */
    private static final int LOG_LINES = 600;

    private final LauncherConfig config;
    private final Path root;
    private final Path settingsFile;
    private final Fetch fetch;
    /**
     * One thread means login, logout and run tasks execute strictly in submission order, so a
     * login submitted during an install waits until that install finishes. The daemon flag keeps
     * this thread from holding the JVM open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Elais-Launcher");
        t.setDaemon(true);
        return t;
    });

    private final Deque<String> log = new ArrayDeque<>();
    /**
     * Absolute index of the oldest retained line, raised once per evicted line so indexes handed
     * to the UI stay stable; after 601 lines logBase is 1 and the oldest kept line has index 1.
     */
    private long logBase;

    private Settings settings;
    /**
     * Null until start() runs.
     */
    private AccessGate gate;
    private volatile Phase phase = Phase.IDLE;
    private volatile String message = "";
    private volatile String stage = "";
    private volatile long done;
    private volatile long total;
    /**
     * Set only after a release passes the rollback check in run.
     */
    private volatile Release release;
    private volatile Process game;
    /**
     * Tells a user-requested stop apart from a crash when the exit message is built.
     */
    private volatile boolean stopRequested;
    /**
     * Kept so cancel() can interrupt the running task.
     */
    private volatile Future<?> task;

    // site account session
    private volatile String session = "";
    private volatile String accountName = "";
    private volatile String authError = "";
    /**
     * Set before a login request is queued and cleared in its finally block, so a second login is
     * refused while one is pending.
     */
    private volatile boolean authBusy;

    /**
     * Settings are loaded at once; Fetch is told to allow plain http only when the configured base
     * URL itself uses http.
     */
    public Service(LauncherConfig config, Path root) {
        this.config = config;
        this.root = root;
        this.settingsFile = root.resolve("launcher.json");
        this.settings = Settings.load(settingsFile);
        this.fetch = new Fetch(config.extraHosts(),
                config.baseUrl() != null && "http".equals(config.baseUrl().getScheme()),
                "ElaisLauncher/" + VERSION);
    }

    public Path root() { return root; }
    public synchronized Settings settings() { return settings; }
    public AccessGate gate() { return gate; }

    public void start() {
        // A blank gameDir setting means root/game, the same rule state() uses to report gameDir.
        Path gameDir = settings.gameDir.isBlank() ? root.resolve("game") : Path.of(settings.gameDir);
        // The session supplier reads the field on each call, so the gate sees later sign-ins and
        // sign-outs without being rebuilt.
        this.gate = new AccessGate(config.gate(), gameDir.resolve("config").resolve("visualclient"),
                () -> session);
        log("Elais Launcher " + VERSION);
        // The gate is still created before this check, so gate() is non-null even when the
        // launcher is unconfigured.
        if (!config.ready()) {
            phase = Phase.ERROR;
            message = "Лаунчер собран без адреса сервера или ключей. Установите официальную версию.";
            log(message);
            return;
        }
        loadSession();
        // The gate starts only when a saved session was restored.
        if (!session.isEmpty()) gate.begin();
    }

    // ---- site account ----

    private Path sessionFile() { return root.resolve("session.json"); }

    private void loadSession() {
        try {
            // A missing file or one of 10,000 bytes or more leaves the user signed out.
            if (!Files.isRegularFile(sessionFile()) || Files.size(sessionFile()) >= 10_000) return;
            JsonObject o = JsonParser.parseString(
                    Files.readString(sessionFile(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Any parse problem (no session key, not an object) is swallowed by the catch, leaving
            // session empty.
            String s = o.get("session").getAsString();
            // Only tokens of 20 to 100 characters from letters, digits, underscore and hyphen are
            // accepted; the same shape is required for tokens returned by login.
            if (s.matches("[A-Za-z0-9_-]{20,100}")) {
                session = s;
                accountName = o.has("name") ? o.get("name").getAsString() : "";
            }
        } catch (Exception ignored) {
        }
    }

    private void saveSession() {
        try {
            JsonObject o = new JsonObject();
            o.addProperty("session", session);
            o.addProperty("name", accountName);
            Files.createDirectories(root);
            // A write failure is only logged; the in-memory session stays valid for this run.
            Files.writeString(sessionFile(), o.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log("Не удалось сохранить сессию: " + e.getMessage());
        }
    }

    private void clearSession() {
        // Memory is cleared before the delete, so even if deletion fails the user is signed out
        // for this run.
        session = "";
        accountName = "";
        try {
            Files.deleteIfExists(sessionFile());
        } catch (IOException ignored) {
        }
    }

    /** Signs in with site credentials; returns "" or an error. The request runs on the worker. */
    public String login(String login, String password) {
        // An empty return means the request was queued, not that it succeeded; the outcome reaches
        // the UI through authError and loggedIn in state().
        if (!config.ready()) return "Лаунчер не настроен";
        if (login == null || login.isBlank() || password == null || password.isEmpty()) {
            return "Введите ник или почту и пароль";
        }
        if (authBusy) return "Уже выполняется";
        authBusy = true;
        authError = "";
        worker.submit(() -> {
            try {
                JsonObject body = new JsonObject();
                // The login is trimmed but the password is sent exactly as typed.
                body.addProperty("login", login.trim());
                body.addProperty("password", password);
                Fetch.Reply r = fetch.postJson(config.baseUrl() + "/api/launcher/login",
                        body.toString(), Map.of());
                JsonObject json;
                try {
                    json = JsonParser.parseString(
                            new String(r.body(), StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    // A non-JSON body becomes an empty object so the status-based message below is
                    // used.
                    json = new JsonObject();
                }
                // Success needs both status 200 and a well-formed token; a 200 reply with a short
                // token falls to the error branch and shows "Не удалось войти (200)" unless the
                // body carries an error field.
                if (r.status() == 200 && json.has("session")
                        && json.get("session").getAsString().matches("[A-Za-z0-9_-]{20,100}")) {
                    session = json.get("session").getAsString();
                    accountName = json.has("name") ? json.get("name").getAsString() : login.trim();
                    saveSession();
                    // The gate is reset and restarted so it reruns under the new session.
                    gate.forget();
                    gate.begin();
                    log("Вход выполнен: " + accountName);
                } else {
                    // The server's own error text wins, then the 429 rate-limit message, then a
                    // generic message with the status code.
                    authError = json.has("error") ? json.get("error").getAsString()
                            : r.status() == 429 ? "Слишком много попыток — подождите минуту"
                            : "Не удалось войти (" + r.status() + ")";
                }
            } catch (IOException e) {
                authError = "Нет связи с сервером. Проверьте интернет.";
            } catch (InterruptedException e) {
                // Restores the interrupt flag; authError stays empty in this case.
                Thread.currentThread().interrupt();
            } finally {
                authBusy = false;
            }
        });
        return "";
    }

    /** Forgets the site session locally and server-side. */
    public String logout() {
        // Signing out is refused during preparing, installing or running.
        if (phase == Phase.RUNNING || phase == Phase.INSTALLING || phase == Phase.PREPARING) {
            return "Дождитесь окончания запуска";
        }
        // The old token is kept so the server-side logout request can still authenticate after the
        // local session is cleared.
        String old = session;
        clearSession();
        gate.forget();
        authError = "";
        // The server call is made only when a session existed, and its failures are ignored
        // because the local sign-out is already done.
        if (!old.isEmpty()) {
            worker.submit(() -> {
                try {
                    fetch.postJson(config.baseUrl() + "/api/launcher/logout", "{}",
                            Map.of("Authorization", "Bearer " + old));
                } catch (Exception ignored) {
                }
            });
        }
        return "";
    }

    public boolean loggedIn() { return !session.isEmpty(); }

    /** Base site URL, or empty when not configured. */
    public String siteUrl() { return config.baseUrl() == null ? "" : config.baseUrl().toString(); }

    public synchronized void log(String line) {
        log.addLast(line.length() > 600 ? line.substring(0, 600) : line);
        while (log.size() > LOG_LINES) {
            log.removeFirst();
            logBase++;
        }
    }

    // ---- actions (each runs the work on the single background thread) ----

    /** Prepare and launch. A second call while busy or running is refused. */
    public synchronized String play() {
        if (!config.ready()) return "Лаунчер не настроен";
        if (phase == Phase.PREPARING || phase == Phase.INSTALLING || phase == Phase.RUNNING) {
            return "Уже выполняется";
        }
        if (!loggedIn()) return "Сначала войдите в аккаунт";
        if (!gate.isOpen()) return "Сначала подтвердите подписку";
        phase = Phase.PREPARING;
        message = "Проверяем выпуск…";
        stage = "";
        total = done = 0;
        task = worker.submit(() -> run(false));
        return "";
    }

    /** Re-check every file against the manifest; does not launch the game. */
    public synchronized String repair() {
        if (phase == Phase.PREPARING || phase == Phase.INSTALLING || phase == Phase.RUNNING) {
            return "Уже выполняется";
        }
        if (!loggedIn()) return "Сначала войдите в аккаунт";
        if (!gate.isOpen()) return "Сначала подтвердите подписку";
        phase = Phase.PREPARING;
        message = "Проверяем файлы…";
        stage = "";
        total = done = 0;
        task = worker.submit(() -> run(true));
        return "";
    }

    public synchronized void cancel() {
        // fetch.cancel aborts transfers and cancel(true) interrupts the worker; a RUNNING phase is
        // left as it is, and the game is stopped only through stopGame.
        fetch.cancel();
        Future<?> t = task;
        if (t != null) t.cancel(true);
        if (phase == Phase.PREPARING || phase == Phase.INSTALLING) {
            phase = Phase.IDLE;
            message = "Отменено";
        }
    }

    public synchronized void stopGame() {
        Process p = game;
        if (p != null && p.isAlive()) {
            // Set before destroy so the exit hook treats the non-zero exit code as a user stop.
            stopRequested = true;
            p.destroy();
        }
    }

    private void run(boolean repairOnly) {
        try {
            // Clears any cancellation left over from an earlier cancel() so this run's transfers
            // can proceed.
            fetch.reset();
            Release r = loadRelease();
            synchronized (this) {
                // cancel() has already set IDLE/"Отменено" while the release was fetched or parsed.
                if (phase != Phase.PREPARING) return;
                // An equal issued value passes, so reinstalling the same release works; with
                // lastIssued 100, a release issued at 99 is rejected.
                if (r.issued() < settings.lastIssued) {
                    throw new IOException("Выпуск старее уже установленного — отклонён (защита от отката)");
                }
                release = r;
                phase = Phase.INSTALLING;
                message = "Устанавливаем " + r.version() + "…";
            }
            // Installer downloads carry the gate token and device id.
            Map<String, String> auth = Map.of(
                    "Authorization", "Bearer " + gate.token(),
                    "X-Elais-Device", gate.deviceId(),
                    "x-elais", "1");
            Installer installer = new Installer(fetch, root, r, auth,
                    (s, d, t) -> {
                        stage = s;
                        done = d;
                        total = t;
                    });
            installer.install();
            int bad = installer.verify();
            if (bad > 0) {
                // one automatic retry pass; never loops and never runs unverified files
                log("Повреждено файлов: " + bad + " — докачиваем");
                installer.install();
                bad = installer.verify();
            }
            if (bad > 0) {
                throw new IOException("Файлы не прошли проверку целостности");
            }

            // The rollback floor is raised only after verification passes, so a failed install
            // never blocks a retry of the same release.
            synchronized (this) {
                settings.lastIssued = r.issued();
                settings.lastVersion = r.version();
                settings.save(settingsFile);
            }

            // Repair stops here at IDLE and never starts the game.
            if (repairOnly) {
                phase = Phase.IDLE;
                message = "Файлы проверены";
                stage = "";
                return;
            }

            // The gate is checked again because the install can take long enough for access to
            // lapse.
            if (!gate.isOpen()) {
                throw new IOException("Доступ закрылся во время установки — подтвердите подписку заново");
            }
            stage = "Запуск";
            total = done = 0;
            GameLauncher launcher = new GameLauncher(installer, r, settings(), root);
            Process process = launcher.start(this::log);
            game = process;
            stopRequested = false;
            phase = Phase.RUNNING;
            message = "Игра запущена";
            log("Игра запущена · PID " + process.pid());
            // Runs on another thread when the process exits; it only moves RUNNING to IDLE. Exit
            // code 0 or a user stop leaves the message empty, while a crash with code 1 shows
            // "Игра завершилась с кодом 1".
            process.onExit().thenAccept(p -> {
                log("Игра завершилась · код " + p.exitValue());
                if (phase == Phase.RUNNING) {
                    phase = Phase.IDLE;
                    message = p.exitValue() != 0 && !stopRequested
                            ? "Игра завершилась с кодом " + p.exitValue() : "";
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception failure) {
            // After cancel() has set IDLE with "Отменено", the exception from the aborted transfer
            // is dropped so the cancellation message stays.
            if (phase == Phase.IDLE && "Отменено".equals(message)) return;
            phase = Phase.ERROR;
            message = friendly(failure);
            stage = "";
            log("Ошибка: " + message);
        }
    }

    /**
     * Reads at most 3,000,000 bytes from the server; on an IOException it falls back to the cached
     * body, which is still parsed and checked against the configured release key and the current
     * time like a fresh response.
     */
    private Release loadRelease() throws IOException, InterruptedException, Release.Invalid {
        // The last verified release response is cached for use when the server is unreachable.
        Path cache = root.resolve("release-cache.json");
        String body = null;
        try {
            body = new String(fetch.bytes(config.baseUrl() + "/api/release/latest",
                    Map.of("x-elais", "1"), 3_000_000),
                    StandardCharsets.UTF_8);
        } catch (IOException offline) {
            if (!Files.isRegularFile(cache)) throw new IOException(
                    "Нет связи с сервером, а сохранённого выпуска нет");
            log("Сервер недоступен — используем сохранённый подписанный выпуск");
            body = Files.readString(cache, StandardCharsets.UTF_8);
        }
        JsonObject json;
        try {
            json = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Release.Invalid("Ответ сервера повреждён");
        }
        Release r = Release.parse(
                json.has("manifest") ? json.get("manifest").getAsString() : null,
                json.has("signature") ? json.get("signature").getAsString() : null,
                config.releaseKey(), System.currentTimeMillis());
        // persist only after the manifest verified: the cache feeds the offline path
        Files.createDirectories(root);
        Files.writeString(cache, body, StandardCharsets.UTF_8);
        return r;
    }

    /**
     * Maps failures by their message text, checked in order: invalid release first, then 401 or
     * 403, then 503, then network wording; for example "HTTP 403 Forbidden" becomes the access
     * message. Anything else is shown as is, and a null message is replaced by the exception's
     * class name.
     */
    private static String friendly(Throwable failure) {
        String m = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
        if (failure instanceof Release.Invalid) return "Выпуск не принят: " + m;
        if (m.contains("HTTP 403") || m.contains("HTTP 401")) {
            return "Сервер отклонил доступ — подтвердите подписку заново";
        }
        if (m.contains("HTTP 503")) return "Сервер выпусков временно недоступен";
        if (m.contains("UnknownHost") || m.contains("Connect") || m.contains("timed out")) {
            return "Нет связи с сервером. Проверьте интернет.";
        }
        return m;
    }

    // ---- settings / accounts ----

    public synchronized String saveSettings(JsonObject in) {
        // PREPARING is not blocked, only RUNNING and INSTALLING. Only keys present in the input
        // change; values are not range-checked here, and Gson's getAsInt throws on a non-numeric
        // value.
        if (phase == Phase.RUNNING || phase == Phase.INSTALLING) return "Нельзя менять настройки во время запуска";
        Settings s = settings;
        if (in.has("ramMb")) s.ramMb = in.get("ramMb").getAsInt();
        if (in.has("width")) s.width = in.get("width").getAsInt();
        if (in.has("height")) s.height = in.get("height").getAsInt();
        if (in.has("fullscreen")) s.fullscreen = in.get("fullscreen").getAsBoolean();
        if (in.has("javaPath")) s.javaPath = in.get("javaPath").getAsString().trim();
        if (in.has("extraJvm")) s.extraJvm = in.get("extraJvm").getAsString();
        persist();
        return "";
    }

    /**
     * "add" validates against Settings.NICK, skips duplicates and selects the nick; "remove" keeps
     * at least one account and, if the current nick was removed, selects the first remaining one.
     * Removing an unknown nick changes nothing but still saves.
     */
    public synchronized String account(String op, String nick) {
        if (phase == Phase.RUNNING) return "Игра запущена";
        switch (op) {
            case "add" -> {
                if (!Settings.NICK.matcher(nick).matches()) return "Ник: 3–16 символов, A–Z, 0–9, _";
                if (!settings.accounts.contains(nick)) settings.accounts.add(nick);
                settings.nick = nick;
            }
            case "use" -> {
                if (!settings.accounts.contains(nick)) return "Нет такого аккаунта";
                settings.nick = nick;
            }
            case "remove" -> {
                if (settings.accounts.size() <= 1) return "Нужен хотя бы один аккаунт";
                settings.accounts.remove(nick);
                if (settings.nick.equals(nick)) settings.nick = settings.accounts.get(0);
            }
            default -> {
                return "Неизвестное действие";
            }
        }
        persist();
        return "";
    }

    /**
     * A save failure is only logged, so callers still return success.
     */
    private void persist() {
        try {
            settings.save(settingsFile);
        } catch (IOException e) {
            log("Не удалось сохранить настройки: " + e.getMessage());
        }
    }

    // ---- state snapshot for the UI (single mutex-protected JSON object) ----

    public synchronized JsonObject state(long logFrom) {
        JsonObject o = new JsonObject();
        o.addProperty("launcherVersion", VERSION);
        o.addProperty("ready", config.ready());
        o.addProperty("phase", phase.name());
        o.addProperty("message", message);
        o.addProperty("stage", stage);
        o.addProperty("done", done);
        o.addProperty("total", total);

        AccessGate.Status g = gate == null ? null : gate.status();
        // the gate asks for authentication again: drop the local session so the UI shows login
        if (g != null && g.phase() == AccessGate.Phase.AUTH && !session.isEmpty()) {
            clearSession();
            gate.forget();
            g = gate.status();
            authError = "Сессия закончилась. Войдите заново.";
        }
        JsonObject aj = new JsonObject();
        aj.addProperty("loggedIn", !session.isEmpty());
        aj.addProperty("name", accountName);
        aj.addProperty("busy", authBusy);
        aj.addProperty("error", authError);
        o.add("auth", aj);

        JsonObject gj = new JsonObject();
        gj.addProperty("phase", g == null ? "OFFLINE" : g.phase().name());
        gj.addProperty("message", g == null ? "" : g.message());
        gj.addProperty("code", g == null ? "" : g.code());
        gj.addProperty("link", g == null ? "" : g.link());
        gj.addProperty("expiresMs", g == null ? 0 : g.codeExpiresMs());
        // Open only when a gate exists, a session is present and the gate itself reports open.
        gj.addProperty("open", gate != null && !session.isEmpty() && gate.isOpen());
        o.add("gate", gj);

        JsonObject sj = GSON.toJsonTree(settings).getAsJsonObject();
        // lastIssued is internal to the rollback check and is not sent to the UI.
        sj.remove("lastIssued");
        o.add("settings", sj);
        Release r = release;
        if (r != null) {
            JsonObject rj = new JsonObject();
            rj.addProperty("version", r.version());
            rj.addProperty("minecraft", r.minecraft());
            rj.addProperty("loader", r.loader());
            o.add("release", rj);
        }
        o.addProperty("installedVersion", settings.lastVersion);
        o.addProperty("gameDir", (settings.gameDir.isBlank()
                ? root.resolve("game") : Path.of(settings.gameDir)).toString());

        // Falls back to 8192 MB when the platform bean is not the com.sun subtype or the call
        // fails.
        long physicalMb = 8192;
        try {
            physicalMb = ((com.sun.management.OperatingSystemMXBean)
                    java.lang.management.ManagementFactory.getOperatingSystemMXBean())
                    .getTotalMemorySize() / 1_048_576;
        } catch (Throwable ignored) {
        }
        o.addProperty("physicalMb", physicalMb);

        JsonArray lines = new JsonArray();
        // With logBase 10 and 600 kept lines (indexes 10 to 609), logFrom 605 returns five lines
        // and logNext 610; a logFrom below logBase returns every kept line.
        long index = logBase;
        for (String line : log) {
            if (index >= logFrom) lines.add(line);
            index++;
        }
        o.add("log", lines);
        o.addProperty("logNext", index);
        return o;
    }

    /**
     * Cancels transfers, interrupts the worker and stops the gate; a running game process is not
     * stopped here.
     */
    public void shutdown() {
        fetch.cancel();
        worker.shutdownNow();
        if (gate != null) gate.shutdown();
    }
}
