/*
 * Runs a small HTTP server on a free loopback port that serves the bundled ui.html page and maps
 * the page's /api requests onto Service and its AccessGate. Each request is first checked for the
 * exact Host header and, under /api/, for the X-Elais-UI header. Each accepted request stamps
 * lastSeenNanos, which idleTooLong and neverOpened compare against IDLE_LIMIT_MS so the owner can
 * tell when to shut down. POST requests to other /api/ paths go through action, where a null
 * result becomes 404 and any string is returned as the error field. The server must be
 * constructed, then started; stop ends it at once without waiting for open exchanges.
 */
package dev.visual.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.visual.client.access.AccessGate;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Local UI: serves the launcher page on loopback and turns its requests into Service calls.
 * The page polls /api/state; every action answers {"error": "…"} with Service's own text.
 */
public final class UiServer {
    /**
     * A hidden tab's timers may fire only once a minute, so three minutes without a request
     * means the page is gone.
     */
    static final long IDLE_LIMIT_MS = 180_000;

    private final Service service;
    private final Runnable quit;
    private final HttpServer server;
    /**
     * Taken at construction, not at start, so neverOpened counts the three minutes from when this
     * object was made.
     */
    private final long startedNanos = System.nanoTime();
    /** nanoTime of the page's last request; 0 while it has never asked. */
    private volatile long lastSeenNanos;

    public UiServer(Service service, Runnable quit) throws IOException {
        this.service = service;
        this.quit = quit;
        // Port 0 lets the system pick any free port, which url() and the Host check read back from
        // the bound address; backlog 0 leaves the queue length to the system default.
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        // Four daemon threads serve requests concurrently, and being daemons they never keep the
        // JVM alive on their own.
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "Elais-UI");
            t.setDaemon(true);
            return t;
        }));
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public boolean idleTooLong() {
        long seen = lastSeenNanos;
        // A zero stamp means the page has never asked, which this method leaves to neverOpened;
        // the limit is compared in nanoseconds, 180_000 ms times 1_000_000 = 180_000_000_000 ns.
        return seen != 0 && System.nanoTime() - seen > IDLE_LIMIT_MS * 1_000_000;
    }

    public boolean neverOpened() {
        return lastSeenNanos == 0 && System.nanoTime() - startedNanos > IDLE_LIMIT_MS * 1_000_000;
    }

    /** Opens the default browser where the platform has one; does nothing otherwise. */
    public static void browse(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            }
        } catch (Exception ignored) {
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            // Only this page may drive the launcher: another site can neither name this host
            // nor add the custom header without a preflight that is never answered.
            boolean ours = ("127.0.0.1:" + server.getAddress().getPort()).equals(host);
            if (!ours || (path.startsWith("/api/") && exchange.getRequestHeaders().getFirst("X-Elais-UI") == null)) {
                send(exchange, 403, "text/plain", "forbidden");
                return;
            }
            // Stamped only after the checks pass, so refused requests never count as the page
            // being alive.
            lastSeenNanos = System.nanoTime();
            if (path.equals("/")) {
                // The page resolves next to this class on the classpath; if it is absent, page is
                // null and the resulting NullPointerException is answered as 400 by the catch
                // below.
                try (InputStream page = UiServer.class.getResourceAsStream("ui.html")) {
                    send(exchange, 200, "text/html", new String(page.readAllBytes(), StandardCharsets.UTF_8));
                }
            } else if (path.equals("/api/state")) {
                String query = exchange.getRequestURI().getQuery();
                // Only a query that is exactly from= followed by 1 to 18 digits is read, which
                // always fits a long; for from=42, substring(5) skips "from=" and yields 42, while
                // any other query, extra parameters included, asks from 0.
                long from = query != null && query.matches("from=\\d{1,18}") ? Long.parseLong(query.substring(5)) : 0;
                send(exchange, 200, "application/json", service.state(from).toString());
            } else if (path.equals("/api/nick")) {
                JsonObject o = new JsonObject();
                o.addProperty("nick", Settings.randomNick());
                send(exchange, 200, "application/json", o.toString());
            } else if (path.startsWith("/api/") && exchange.getRequestMethod().equals("POST")) {
                JsonObject in = body(exchange);
                // substring(5) drops the five chars of "/api/", so "/api/play" becomes "play".
                String error = action(path.substring(5), in);
                // null means no such action and becomes 404; an empty string is success and is
                // still sent back as {"error":""}.
                if (error == null) {
                    send(exchange, 404, "text/plain", "not found");
                    return;
                }
                JsonObject o = new JsonObject();
                o.addProperty("error", error);
                send(exchange, 200, "application/json", o.toString());
                // The quit runnable starts on its own thread only after the reply has been
                // written, so the page receives its answer and this handler still reaches
                // exchange.close.
                if (path.equals("/api/quit")) new Thread(quit, "Elais-Quit").start();
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException broken) {
            // Covers malformed or non-object JSON bodies, a missing page and other runtime
            // failures inside the handler, all answered with the same 400.
            send(exchange, 400, "text/plain", "bad request");
        } finally {
            exchange.close();
        }
    }

    /** Runs one page action; "" or Service's error text, null for an unknown action. */
    private String action(String name, JsonObject in) {
        // Fetched once per action; only retry and link use it.
        AccessGate gate = service.gate();
        return switch (name) {
            case "login" -> service.login(text(in, "login"), text(in, "password"));
            case "logout" -> service.logout();
            case "play" -> service.play();
            case "repair" -> service.repair();
            case "cancel" -> {
                service.cancel();
                yield "";
            }
            case "stop" -> {
                service.stopGame();
                yield "";
            }
            case "settings" -> service.saveSettings(in);
            case "account" -> service.account(text(in, "op"), text(in, "nick"));
            case "retry" -> {
                gate.retry();
                yield "";
            }
            case "link" -> {
                String link = gate.status().link();
                // The link comes from the gate's current status and is opened only when its host
                // passes the config's allow list; otherwise the refusal text goes back as the
                // error.
                if (!gate.config().linkAllowed(link)) yield "Ссылка не разрешена";
                browse(link);
                yield "";
            }
            case "site" -> {
                if (service.siteUrl().isEmpty()) yield "Адрес сайта не задан";
                browse(service.siteUrl());
                yield "";
            }
            // Nothing is done here; handle starts the quit thread after replying.
            case "quit" -> "";
            default -> null;
        };
    }

    private static String text(JsonObject in, String key) {
        JsonElement value = in.get(key);
        // A missing key or a JSON null reads as "", so Service always receives a string; an object
        // value makes getAsString throw, which handle answers with 400.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        // At most 64 KiB of the body is read; anything beyond that is not parsed.
        byte[] data = exchange.getRequestBody().readNBytes(64 * 1024);
        String text = new String(data, StandardCharsets.UTF_8);
        // A blank body counts as an empty object, so actions without parameters can be posted with
        // no body.
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // The length is the UTF-8 byte count, not the char count: each Cyrillic letter of an error
        // text takes two bytes.
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
    }
}
