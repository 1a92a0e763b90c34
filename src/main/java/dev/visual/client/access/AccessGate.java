package dev.visual.client.access;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Drives the subscription gate. All network work runs in order on one worker thread, and each task
 * carries the epoch it was launched under. Access is decided only by isOpen(); the status is for
 * display.
 */
public final class AccessGate {

    /** Flow phases surfaced to the access screen. */
    public enum Phase {
        /** Checking persisted token / contacting the gate server. */
        CHECKING,
        /** Need to subscribe; {@code code}/{@code link} populated; poller running. */
        SUBSCRIBE,
        /** Verification code expired before subscription confirmed — request a new link. */
        EXPIRED,
        /** Network unavailable / gate server unreachable after retries. Fail-closed: access stays locked. */
        OFFLINE,
        /** Build is misconfigured or access was revoked. */
        DENIED,
        /** Player account is not signed in — gate unavailable until authorization. */
        AUTH,
        /** Access granted for the current session. */
        OPEN
    }

    /**
     * Immutable snapshot for UI rendering. Optional fields are empty strings / zero when not
     * applicable in the current {@link #phase}.
     *
     * @param code          verification code (16 chars, A-Z2-7).
     * @param link          subscribe URL returned by the gate server.
     * @param codeExpiresMs epoch wall-clock millis when this code stops being valid.
     */
    public record Status(Phase phase, String message, String code, String link, long codeExpiresMs) {
        /**
         * Status for phases with no code, link or expiry.
         */
        static Status of(Phase phase, String message) {
            return new Status(phase, message, "", "", 0L);
        }
    }

    static final int MAX_BODY = 16 * 1024;
    private static final int ATTEMPTS = 3;
    /** Consecutive poll failures tolerated before giving up on an active pairing. */
    private static final int POLL_FAILURES = 5;

    /** Request timing, injectable through the package-private constructors. */
    record Tuning(Duration connect, Duration request, long[] backoffMs) {}
    /**
     * A 5 s connect and 8 s request timeout, and backoff of 1 s then 3 s between attempts.
     */
    static final Tuning DEFAULT = new Tuning(Duration.ofSeconds(5),
            Duration.ofSeconds(8), new long[] {1_000L, 3_000L});

    /**
     * Volatile so allowed() on any thread sees the gate registered by install().
     */
    private static volatile AccessGate current;

    private final GateConfig config;
    private final GateStore store;
    private final LongSupplier wall;
    private final LongSupplier nanos;
    private final Supplier<String> auth;
    private final HttpClient http;
    private final Tuning tuning;
    private final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor(daemon("Elais-Gate"));
    private final ScheduledExecutorService watchdog =
            Executors.newSingleThreadScheduledExecutor(daemon("Elais-Gate-Watchdog"));
    /** Monotonic generation. Every in-flight task captures its own value; {@link #forget()}
     *  bumps it, so a response landing after a reset can never open or persist. */
    private final AtomicInteger epoch = new AtomicInteger();
    /** The request currently in flight — cancelled on bump so a response CANNOT arrive later. */
    private volatile CompletableFuture<?> inflight;
    private final String device;
    /**
     * 0 means closed; a verified open always sets it to the current nanoTime plus a positive span.
     */
    private volatile long openUntil; // monotonic nanos deadline; 0 = not open

    private volatile Status status = Status.of(Phase.CHECKING, "Проверяем доступ…");
    private volatile Future<?> scheduled;
    private volatile boolean started;

    public AccessGate(GateConfig config, Path directory) {
        this(config, directory, System::currentTimeMillis, System::nanoTime);
    }

    /** Constructor with an account-session supplier. */
    public AccessGate(GateConfig config, Path directory, Supplier<String> auth) {
        this(config, directory, System::currentTimeMillis, System::nanoTime,
                DEFAULT, auth);
    }

    AccessGate(GateConfig config, Path directory, LongSupplier wall,
               LongSupplier nanos) {
        this(config, directory, wall, nanos, DEFAULT, () -> "");
    }

    AccessGate(GateConfig config, Path directory, LongSupplier wall,
               LongSupplier nanos, Tuning tuning) {
        this(config, directory, wall, nanos, tuning, () -> "");
    }

    AccessGate(GateConfig config, Path directory, LongSupplier wall,
               LongSupplier nanos, Tuning tuning,
               Supplier<String> auth) {
        this.config = config;
        this.auth = auth;
        this.tuning = tuning;
        this.store = new GateStore(directory);
        this.wall = wall;
        this.nanos = nanos;
        // The device id is read once, and the same value is sent in every request and checked in
        // every token.
        this.device = store.device();
        // Redirects are not followed, so a 3xx comes back as its own status and is treated as a
        // failed reply.
        this.http = HttpClient.newBuilder()
                .connectTimeout(tuning.connect())
                .followRedirects(HttpClient.Redirect.NEVER)
                .version(HttpClient.Version.HTTP_1_1)
                .build();
    }

    private static ThreadFactory daemon(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Registers the gate instance used by {@link #allowed()}. */
    public static void install(AccessGate gate) {
        current = gate;
    }

    public static AccessGate current() {
        return current;
    }

    /**
     * Global gate check. Fail-closed: yields {@code false} while no gate is installed or the
     * installed gate is not open.
     */
    public static boolean allowed() {
        AccessGate gate = current;
        return gate != null && gate.isOpen();
    }

    /** Whether access is open right now (monotonic — immune to wall-clock jumps). */
    public boolean isOpen() {
        // A bypass or a disabled gate opens access whatever the token or phase.
        if (config.developmentBypass() || !config.enabled()) {
            return true;
        }
        long until = openUntil;
        // Compares by subtraction rather than now < until so the check stays correct if
        // System.nanoTime wraps; the deadline is open while now - until is negative.
        return until != 0L && nanos.getAsLong() - until < 0L;
    }

    /** Persisted pin-token, or empty string. */
    public String token() {
        String t = store.readToken();
        return t == null ? "" : t;
    }

    /** Stable pairing identity for this installation. */
    public String deviceId() {
        return device;
    }

    /** Current gate snapshot for the access screen. */
    public Status status() {
        // Reports OPEN whenever access is actually open, even if the stored status still shows an
        // earlier phase, for example under bypass.
        return isOpen() && status.phase() != Phase.OPEN ? Status.of(Phase.OPEN, "") : status;
    }

    /** The active gate configuration this install was built with. */
    public GateConfig config() {
        return config;
    }

    /** Starts the gate flow once; later calls do nothing. */
    public synchronized void begin() {
        if (started) {
            return;
        }
        started = true;
        launch();
    }

    /**
     * Re-runs verification from scratch. Starts the flow if it was never started; a no-op if the
     * gate is already open from a verified token.
     */
    public synchronized void retry() {
        if (!started) {
            begin();
            return;
        }
        // openUntil != 0 separates a verified open from one caused by bypass or a disabled gate.
        // In the bypass case retry still launches the flow.
        if (isOpen() && openUntil != 0L) {
            return; // already verified this session; don't re-do network work
        }
        launch();
    }

    /**
     * Wipes the stored token and resets the flow. The next {@link #begin()}/{@link #retry()}
     * starts a fresh pairing. Bumps the epoch first so any in-flight response is discarded,
     * not applied.
     */
    public synchronized void forget() {
        // Fence first: bump the epoch and CANCEL the request in flight, so no stale response can
        // open the gate, persist state, or overwrite the reset status below.
        epoch.incrementAndGet();
        // Cancelling the request in flight makes its get() fail at once, so the worker sees a
        // stale epoch.
        cancelInflight();
        Future<?> old = scheduled;
        if (old != null) {
            old.cancel(true);
        }
        store.clearToken();
        openUntil = 0L;
        // Lets begin() start the flow again after the reset.
        started = false;
        status = Status.of(Phase.CHECKING, "Проверяем доступ…");
    }

    /**
     * Stops verification work permanently AND invalidates any in-flight callback: the generation
     * bump + inflight cancel mean a response completing during/after shutdown cannot persist
     * state or open the gate.
     */
    public void shutdown() {
        // Bump so any response that still arrives can never be applied (it reads a stale epoch).
        epoch.incrementAndGet();
        cancelInflight();
        worker.shutdownNow();
        watchdog.shutdownNow();
    }

    // Restarts the whole flow under a new epoch. A response from the previous epoch cannot open or
    // persist anything because it checks the epoch before every store mutation.
    private void launch() {
        // Each launch gets its own epoch, so tasks from any earlier launch become stale at once.
        int ep = epoch.incrementAndGet();
        // Epoch first, then in-flight kill, then cancel the pending task before scheduling anew.
        cancelInflight();
        Future<?> old = scheduled;
        if (old != null) {
            old.cancel(true);
        }
        set(ep, Status.of(Phase.CHECKING, "Проверяем доступ…"));
        // The flow is submitted rather than run inline so network work never blocks the caller,
        // which holds this object's lock.
        scheduled = worker.submit(() -> guarded(ep, () -> run(ep)));
    }

    /**
     * Cancels the in-flight HTTP request, if any. Safe no-op otherwise.
     */
    private void cancelInflight() {
        CompletableFuture<?> f = inflight;
        if (f != null) {
            f.cancel(true);
        }
    }

    private boolean stale(int ep) {
        // cancel(true) and shutdownNow interrupt the worker, so an interrupt counts as stale even
        // if the epoch has not moved yet.
        return ep != epoch.get() || Thread.currentThread().isInterrupted();
    }

    // Применяет status только для актуальной эпохи
    private void set(int ep, Status next) {
        if (ep == epoch.get()) {
            status = next;
        }
    }

    private void guarded(int ep, Body body) {
        try {
            body.run();
        } catch (Throwable failure) {
            // A failure from a superseded or cancelled task must not overwrite the status that
            // forget, shutdown or a newer launch has set.
            if (failure instanceof InterruptedException || stale(ep)) {
                return; // shutdown/forget owns the state now
            }
            set(ep, Status.of(Phase.OFFLINE,
                    "Не удалось проверить доступ. Повторите попытку."));
        }
    }

    private enum Outcome { OPEN, REFUSED, REVOKED, UNAVAILABLE }

    // ---- gate flow (single worker) ----------------------------------------

    private void run(int ep) throws InterruptedException {
        if (!config.usable()) {
            set(ep, Status.of(Phase.DENIED,
                    "Сборка настроена неверно: адрес или ключ проверки некорректны. "
                            + "Установите официальную версию."));
            return;
        }
        // A stored pin that verifies locally opens at once; an expired one is sent to the gate for
        // refresh; any other invalid pin is dropped and a fresh subscription starts.
        String token = store.readToken();
        if (token != null) {
            try {
                GateToken.Claims claims = GateToken.verify(token, config.publicKey(), device,
                        wall.getAsLong());
                open(ep, claims);
                scheduleRefresh(ep, claims);
                return;
            } catch (GateToken.Invalid invalid) {
                // Only an expired pin is worth sending to the server. A signature, device or
                // format failure can never pass later, so the pin is deleted.
                if (invalid.reason != GateToken.Reason.EXPIRED) {
                    store.clearToken(); // wrong device/signature/format — never usable again
                } else {
                    // Expired pin: let the gate decide. Retry transient outages so connectivity
                    // flaps cannot masquerade as a fresh subscription request.
                    Outcome outcome = refresh(ep, token, true);
                    if (stale(ep)) {
                        return;
                    }
                    switch (outcome) {
                        case OPEN -> {
                            return;
                        }
                        // After the switch, control continues to subscribe() below to start a
                        // fresh pairing.
                        case REFUSED -> store.clearToken(); // gate refused → fresh pairing below
                        case REVOKED -> {
                            store.clearToken();
                            set(ep, Status.of(Phase.DENIED,
                                    "Доступ отозван. Обратитесь в поддержку."));
                            return;
                        }
                        case UNAVAILABLE -> {
                            set(ep, Status.of(Phase.OFFLINE,
                                    "Нет связи с сервером проверки. Доступ закрыт, "
                                            + "пока не удастся подтвердить подписку."));
                            return;
                        }
                    }
                }
            }
        }
        subscribe(ep);
    }

    /**
     * Opens the session-level gate for {@code claims}. Never persists anything.
     */
    private void open(int ep, GateToken.Claims claims) {
        if (stale(ep)) {
            return;
        }
        // expires is wall-clock millis; monotonic open lasts until that instant.
        long remainingMs = claims.expires() - wall.getAsLong();
        if (remainingMs <= 0L) {
            return; // already-expired token was filtered above; defensive
        }
        // Turns the wall-clock expiry into a monotonic deadline, so later wall-clock changes
        // neither extend nor cut the session. For example, 3,600,000 ms left gives now + 3.6e12
        // ns.
        openUntil = nanos.getAsLong() + TimeUnit.MILLISECONDS.toNanos(remainingMs);
        status = Status.of(Phase.OPEN, "");
    }

    /** Schedules a background refresh at 75% of the remaining token lifetime, but not sooner than a minute. */
    private void scheduleRefresh(int ep, GateToken.Claims claims) {
        long remaining = Math.max(0L, claims.expires() - wall.getAsLong());
        // Fires after 75% of the remaining lifetime, never sooner than 60 s. For example, 8 h left
        // (28,800,000 ms) gives a 21,600,000 ms (6 h) delay, 2 min left gives 90 s, and 30 s left
        // is raised to 60 s.
        long delay = Math.max(60_000L, remaining - remaining / 4L);
        scheduled = worker.schedule(() -> guarded(ep, () -> backgroundRefresh(ep)),
                delay, TimeUnit.MILLISECONDS);
    }

    /** Silent background refresh of the current token. Outages keep the session open until it expires. */
    private void backgroundRefresh(int ep) throws InterruptedException {
        if (stale(ep)) {
            return;
        }
        String token = store.readToken();
        if (token == null) {
            subscribe(ep);
            return;
        }
        Outcome outcome = refresh(ep, token, false);
        if (stale(ep)) {
            return;
        }
        switch (outcome) {
            case REFUSED -> {
                store.clearToken();
                // Clearing the deadline closes access at once; the old pin is no longer trusted.
                openUntil = 0L;
                subscribe(ep);
            }
            case REVOKED -> {
                store.clearToken();
                openUntil = 0L;
                set(ep, Status.of(Phase.DENIED, "Доступ отозван. Обратитесь в поддержку."));
            }
            case UNAVAILABLE -> {
                // A network outage during a routine refresh must NOT downgrade an open session to
                // OFFLINE. Try again later; the session stays open until its (monotonic) expiry.
                scheduled = worker.schedule(() -> guarded(ep, () -> backgroundRefresh(ep)),
                        10, TimeUnit.MINUTES);
            }
            case OPEN -> { /* renewed silently */ }
        }
    }

    /**
     * Exchanges the current pin-token for a fresh one. Retries up to {@link #ATTEMPTS} times on
     * transient outage. The outcome separates a REFUSED pin (400/401/404/410) from an explicit
     * REVOKED (403) so callers never restart pairing after a terminal revoke.
     */
    private Outcome refresh(int ep, String token, boolean report) throws InterruptedException {
        // report is false for background refreshes, so an open session's status is not replaced by
        // progress messages.
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            if (stale(ep)) {
                return Outcome.UNAVAILABLE;
            }
            if (report) {
                set(ep, Status.of(Phase.CHECKING, attempt == 0
                        ? "Подтверждаем подписку…"
                        : "Повторная попытка (" + (attempt + 1) + " из " + ATTEMPTS + ")…"));
            }
            JsonObject body = new JsonObject();
            body.addProperty("device", device);
            body.addProperty("token", token);
            try {
                Reply reply = post("/api/gate/refresh", body);
                if (stale(ep)) {
                    return Outcome.UNAVAILABLE;
                }
                if (reply.status == 200) {
                    Outcome accepted = accept(ep, reply.json);
                    // A 200 without a usable token is treated like an outage and retried.
                    if (accepted != Outcome.UNAVAILABLE) {
                        return accepted;
                    }
                } else if (reply.status == 403) {
                    // Gate explicitly revoked this device/account: retrying cannot succeed and a
                    // fresh subscription code would be misleading. Surface the terminal revoke.
                    return Outcome.REVOKED;
                } else if (reply.status == 400 || reply.status == 401
                        || reply.status == 404 || reply.status == 410) {
                    // Refused/invalid pin: start a fresh subscription for this account.
                    return Outcome.REFUSED;
                }
                // 429 / 5xx / malformed → transient, retry.
            } catch (IOException ignored) {
                // transient transport failure → retry
                if (stale(ep)) {
                    return Outcome.UNAVAILABLE;
                }
            }
            // The backoff array is one shorter than ATTEMPTS, so there is no sleep after the final
            // attempt. DEFAULT sleeps 1 s, then 3 s.
            if (attempt < tuning.backoffMs().length) {
                Thread.sleep(tuning.backoffMs()[attempt]);
            }
        }
        return Outcome.UNAVAILABLE;
    }

    /**
     * Installs and opens a token that the gate server explicitly issued.
     */
    private Outcome accept(int ep, JsonObject json) {
        try {
            // A missing token reads as an empty string and fails verify. Any parse or verify
            // exception counts as UNAVAILABLE, never as OPEN.
            if (json == null || !"ok".equals(str(json, "status"))) {
                return Outcome.UNAVAILABLE;
            }
            String token = str(json, "token");
            GateToken.Claims claims = GateToken.verify(token, config.publicKey(), device,
                    wall.getAsLong());
            if (stale(ep)) {
                return Outcome.UNAVAILABLE;
            }
            // The token is persisted only after it verifies against the public key and this
            // device, and only for the current epoch.
            store.writeToken(token);
            open(ep, claims);
            scheduleRefresh(ep, claims);
            return Outcome.OPEN;
        } catch (GateToken.Invalid | RuntimeException invalid) {
            return Outcome.UNAVAILABLE;
        }
    }

    /**
     * Starts a subscription and surfaces the link + code, then polls until redeemed/expired.
     */
    private void subscribe(int ep) throws InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("device", device);
        Reply reply = null;
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            if (stale(ep)) {
                return;
            }
            set(ep, Status.of(Phase.CHECKING, attempt == 0
                    ? "Готовим ссылку для подписки…"
                    : "Повторная попытка (" + (attempt + 1) + " из " + ATTEMPTS + ")…"));
            try {
                reply = post("/api/gate/start", body);
                if (stale(ep)) {
                    return;
                }
                // 503 ends the loop only on the last attempt, so earlier 503s are retried. Other
                // statuses such as 401 use up all attempts, and the last reply is then handled
                // below.
                if (reply.status == 200 || reply.status == 429
                        || (reply.status == 503 && attempt == ATTEMPTS - 1)) {
                    break; // authoritative answer (200 issued / 429 cooldown / final outage)
                }
            } catch (IOException ignored) {
                if (stale(ep)) {
                    return;
                }
                // Only a transport failure on the final attempt leaves reply null. An earlier
                // reply is discarded here, so the result is always the last attempt's outcome.
                reply = null;
            }
            if (attempt < tuning.backoffMs().length) {
                Thread.sleep(tuning.backoffMs()[attempt]);
            }
        }
        if (reply == null) {
            set(ep, Status.of(Phase.OFFLINE,
                    "Нет связи с сервером проверки. Проверьте интернет и повторите."));
            return;
        }
        if (reply.status == 401) {
            // Not signed into an account yet — subscription can't start. This is an auth state,
            // not a network failure.
            set(ep, Status.of(Phase.AUTH, "Нужно войти в аккаунт."));
            return;
        }
        if (reply.status == 429) {
            set(ep, Status.of(Phase.OFFLINE,
                    "Слишком много попыток. Подождите несколько минут и повторите."));
            return;
        }
        if (reply.status == 503) {
            set(ep, Status.of(Phase.OFFLINE, "Проверка подписки временно недоступна."));
            return;
        }
        String code = reply.json == null ? "" : str(reply.json, "code");
        String link = reply.json == null ? "" : str(reply.json, "url");
        long expiresIn = reply.json == null ? 0L : num(reply.json, "expiresIn");
        long pollSeconds = reply.json == null ? 0L : num(reply.json, "poll");
        // Reject anything but a well-formed code, an allowed link and a sane lifetime.
        if (reply.status != 200
                || !code.matches("[A-Z2-7]{16}")
                || !config.linkAllowed(link)
                || expiresIn < 60 || expiresIn > 3600) {
            set(ep, Status.of(Phase.OFFLINE, "Сервер проверки вернул некорректный ответ."));
            return;
        }
        // Wall clock for the code expiry, matching the value exposed in the status.
        long wallNow = wall.getAsLong();
        // Wall-clock millis, because Status.codeExpiresMs is wall-clock. For example, expiresIn
        // 600 gives now + 600,000.
        long expiresAt = wallNow + expiresIn * 1000L;
        // The server's poll interval is clamped to 2..10 s. A missing or zero value gives 2,000 ms
        // and 30 gives 10,000 ms.
        long pollMs = Math.min(10, Math.max(2, pollSeconds)) * 1000L;
        // An account whose subscription is already confirmed gets verified=true, so the first
        // poll runs after 150ms instead of a full poll interval.
        boolean already = reply.json != null && reply.json.has("verified")
                && reply.json.get("verified").isJsonPrimitive()
                && reply.json.get("verified").getAsJsonPrimitive().isBoolean()
                && reply.json.get("verified").getAsBoolean();
        set(ep, new Status(Phase.SUBSCRIBE, "Подпишитесь по ссылке — доступ откроется автоматически.",
                code, link, expiresAt));
        // Every poll reuses the same code, link, expiry and base interval; only the failure count
        // changes.
        scheduled = worker.schedule(() -> guarded(ep, () -> poll(ep, code, link, expiresAt, pollMs, 0)),
                already ? 150L : pollMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Полинг ожидания подтверждения; при превышении лимита сбоев - терминальное OFFLINE
     */
    private void poll(int ep, String code, String link, long expiresAt, long pollMs, int failures)
            throws InterruptedException {
        if (stale(ep)) {
            return;
        }
        // Checked against the same wall-clock value the screen shows, so the flow expires when the
        // countdown does.
        if (wall.getAsLong() > expiresAt) {
            set(ep, Status.of(Phase.EXPIRED, "Время ожидания вышло. Получите новую ссылку."));
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("device", device);
        body.addProperty("code", code);
        int failed = failures;
        try {
            Reply reply = post("/api/gate/poll", body);
            if (stale(ep)) {
                return;
            }
            // A pending reply resets the failure count, so only consecutive failures reach
            // POLL_FAILURES.
            if (reply.status == 200 && reply.json != null && "pending".equals(str(reply.json, "status"))) {
                failed = 0;
            } else if (reply.status == 200 && reply.json != null && "expired".equals(str(reply.json, "status"))) {
                set(ep, Status.of(Phase.EXPIRED, "Код устарел. Получите новую ссылку."));
                return;
            } else if (reply.status == 200) {
                Outcome accepted = accept(ep, reply.json);
                if (accepted == Outcome.OPEN) {
                    return; // подтверждено — гейт открыт
                }
                // A 200 whose token does not verify counts as a failure, so a bad server cannot
                // keep polling going forever.
                failed++; // ложное 200 не даёт бесконечно опрашивать
            } else if (reply.status == 401) {
                set(ep, Status.of(Phase.AUTH, "Сессия аккаунта закончилась. Войдите заново."));
                return; // retrying without a valid session would only repeat the 401
            } else if (reply.status == 403) {
                set(ep, Status.of(Phase.DENIED, "Доступ отозван. Обратитесь в поддержку."));
                return;
            } else if (reply.status == 404 || reply.status == 410) {
                set(ep, Status.of(Phase.EXPIRED, "Код устарел. Получите новую ссылку."));
                return;
            } else {
                failed++; // прочие ошибки — временный сбой, считаем
            }
        } catch (IOException ignored) {
            if (stale(ep)) {
                return;
            }
            failed++;
        }
        if (failed >= POLL_FAILURES) {
            set(ep, Status.of(Phase.OFFLINE,
                    "Потеряна связь с сервером проверки. Повторите попытку."));
            return;
        }
        // Poll delay doubles per consecutive failure, capped at 8x. With pollMs 5,000 the delays
        // are 5 s, 10 s, 20 s, then 40 s. A fifth failure ends polling before this line runs.
        long delay = pollMs * (1L << Math.min(failed, 3));
        int next = failed;
        scheduled = worker.schedule(() ->
                guarded(ep, () -> poll(ep, code, link, expiresAt, pollMs, next)), delay, TimeUnit.MILLISECONDS);
    }

    // ---- HTTP --------------------------------------------------------------

    private interface Body {
        void run() throws Exception;
    }

    private record Reply(int status, JsonObject json) {
    }

    /**
     * Sends a POST request. Communication errors are returned as {@link IOException}.
     * Any JSON parsing error is converted to a {@code null} body.
     */
    private Reply post(String path, JsonObject body) throws IOException, InterruptedException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(config.baseUrl() + path))
                .timeout(tuning.request())
                .header("Content-Type", "application/json")
                .header("x-elais", "1")
                .header("Accept", "application/json");
        // Attach the account session, if one is available.
        String session = auth.get();
        // Sent only for a non-empty session; the package-private constructors supply "", so
        // requests from them carry no Authorization header.
        if (session != null && !session.isEmpty()) {
            builder.header("Authorization", "Bearer " + session);
        }
        HttpRequest request = builder.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build();
        CompletableFuture<HttpResponse<InputStream>> call =
                http.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream());
        inflight = call;
        AtomicReference<InputStream> stream = new AtomicReference<>();
        // Backstop timer set 4 s past the request timeout, after call.get gives up at +2 s. It
        // cancels the call and closes the body stream, so a read stuck in readNBytes fails with an
        // IOException instead of hanging the single worker. With DEFAULT it fires at 12 s.
        Future<?> guard = watchdog.schedule(() -> {
            call.cancel(true);
            InputStream leftover = stream.get();
            if (leftover != null) {
                try {
                    leftover.close();
                } catch (IOException ignored) {
                }
            }
        }, tuning.request().toMillis() + 4_000L, TimeUnit.MILLISECONDS);
        try {
            HttpResponse<InputStream> response = call.get(tuning.request().toMillis() + 2_000L,
                    TimeUnit.MILLISECONDS);
            stream.set(response.body());
            // Reads at most one byte past the limit, so an oversized body is detected without
            // reading it all. 16,385 bytes read means the body exceeds 16,384 and is rejected.
            byte[] data = response.body().readNBytes(MAX_BODY + 1);
            if (data.length > MAX_BODY) {
                throw new IOException("ответ слишком большой");
            }
            JsonObject json = null;
            try {
                JsonElement parsed = JsonParser
                        .parseString(new String(data, StandardCharsets.UTF_8));
                if (parsed.isJsonObject()) {
                    json = parsed.getAsJsonObject();
                }
            } catch (RuntimeException ignored) {
                // Malformed body is reported as a null JSON object.
            }
            return new Reply(response.statusCode(), json);
        } catch (ExecutionException | TimeoutException
                 | CancellationException failure) {
            call.cancel(true);
            // Timeouts, cancellation and transport errors all become IOException, so callers
            // handle them as one transient failure and retry or count them.
            throw new IOException(failure.getClass().getSimpleName(), failure);
        } finally {
            // Passing false here means a watchdog that is already closing the stream is not
            // interrupted. The stream is then closed here either way, and inflight is cleared for
            // the next request.
            guard.cancel(false);
            InputStream open = stream.get();
            if (open != null) {
                try {
                    open.close();
                } catch (IOException ignored) {
                }
            }
            inflight = null;
        }
    }

    /**
     * A missing or non-string value becomes "", which fails the code regex, link and status
     * checks.
     */
    private static String str(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : "";
    }

    /**
     * A missing, non-numeric or unparsable value becomes 0. That fails the expiresIn check and
     * sets the poll interval to 2 s.
     */
    private static long num(JsonObject json, String key) {
        JsonElement value = json.get(key);
        try {
            return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                    ? value.getAsLong() : 0L;
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    private static final Gson GSON = new Gson();

}
