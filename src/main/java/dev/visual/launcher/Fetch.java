/*
 * Downloads and posts over HTTP, but only to allowlisted hosts. check() validates every address.
 * open() sends a GET and follows redirects by hand, re-checking each hop. bytes() and file() wrap
 * open() with three attempts and backoff sleeps. postJson() sends a single request. One cancelled
 * flag is shared by every call: once cancel() sets it, later bytes() and file() calls fail with
 * "Отменено" until reset() clears it.
 */
package dev.visual.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongConsumer;

public final class Fetch {
    /**
     * Hosts are matched exactly against the lowercased request host, so subdomains of these
     * entries are not accepted.
     */
    public static final List<String> TRUSTED_HOSTS = List.of(
            "libraries.minecraft.net", "piston-data.mojang.com", "piston-meta.mojang.com",
            "resources.download.minecraft.net", "maven.fabricmc.net", "repo1.maven.org",
            "github.com", "objects.githubusercontent.com", "release-assets.githubusercontent.com");
    /**
     * The hop loop runs for hop 0 through 4, so up to five requests go out and four redirects are
     * followed; a redirect answer on the fifth request ends in "Слишком много перенаправлений".
     */
    private static final int MAX_REDIRECTS = 4;

    private final HttpClient http;
    private final List<String> hosts;
    private final boolean allowLoopbackHttp;
    /**
     * The flag is read at the start of each attempt and after every chunk read in file(), so a
     * cancel takes effect mid-download.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final String userAgent;

    /**
     * Extra hosts are added as given, while check() compares them with a lowercased host, so an
     * entry with capitals never matches.
     */
    public Fetch(List<String> extraHosts, boolean allowLoopbackHttp, String userAgent) {
        this.hosts = new ArrayList<>(TRUSTED_HOSTS);
        this.hosts.addAll(extraHosts);
        this.allowLoopbackHttp = allowLoopbackHttp;
        this.userAgent = userAgent;
        // редиректы обрабатываются вручную в open(), чтобы каждый адрес прошёл check()
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER)
                .version(HttpClient.Version.HTTP_1_1)
                .build();
    }

    public void cancel() { cancelled.set(true); }

    public void reset() { cancelled.set(false); }

    public boolean cancelled() { return cancelled.get(); }

    public URI check(String raw) throws IOException {
        URI uri;
        try {
            uri = URI.create(raw);
        } catch (RuntimeException e) {
            throw new IOException("Некорректный адрес", e);
        }
        // A URI without a host becomes the empty string, which then fails the allowlist check.
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        boolean loopback = allowLoopbackHttp && "http".equalsIgnoreCase(uri.getScheme())
                && (host.equals("127.0.0.1") || host.equals("localhost"));
        if (!loopback && !"https".equalsIgnoreCase(uri.getScheme()))
            throw new IOException("Разрешён только https: " + host);
        if (uri.getUserInfo() != null)
            throw new IOException("Адрес с учётными данными отклонён");
        if (!loopback && !hosts.contains(host))
            throw new IOException("Хост не в списке доверенных: " + host);
        return uri;
    }

    private HttpResponse<InputStream> open(String raw, Map<String, String> headers, Duration timeout)
            throws IOException, InterruptedException {
        URI uri = check(raw);
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                    .timeout(timeout)
                    .header("User-Agent", userAgent)
                    .GET();
            // Caller headers go only on the first hop, so they are not sent on to redirect
            // targets.
            if (hop == 0)
                headers.forEach(request::header);
            HttpResponse<InputStream> response = http.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            int code = response.statusCode();
            if (code >= 300 && code < 400) {
                String location = response.headers().firstValue("location")
                        .orElseThrow(() -> new IOException("Редирект без адреса"));
                // The unused redirect body is closed before the next hop so its connection is
                // released.
                response.body().close();
                // A relative Location is resolved against the current hop's URI, then re-validated
                // like the first address.
                uri = check(uri.resolve(location).toString());
                continue;
            }
            if (code != 200) {
                response.body().close();
                throw new IOException("HTTP " + code + " · " + uri.getHost());
            }
            return response;
        }
        throw new IOException("Слишком много перенаправлений");
    }

    public record Reply(int status, byte[] body) {}

    /** POST с JSON и дополнительными заголовками. Отдаёт код и тело (до 1 МБ) любого ответа,
     *  в том числе ошибочного, без редиректов и повторов */
    public Reply postJson(String raw, String json, Map<String, String> headers)
            throws IOException, InterruptedException {
        URI uri = check(raw);
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", userAgent)
                .header("Content-Type", "application/json")
                .header("x-elais", "1")
                .POST(HttpRequest.BodyPublishers.ofString(json));
        headers.forEach(request::header);
        HttpResponse<InputStream> response = http.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = response.body()) {
            // Reads at most 1,048,576 bytes and silently cuts off anything longer. Only the first
            // address is checked, and a 3xx reply is returned as it is.
            return new Reply(response.statusCode(), in.readNBytes(1 << 20));
        }
    }

    public byte[] bytes(String url, Map<String, String> headers, long limit)
            throws IOException, InterruptedException {
        IOException last = null;
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            if (cancelled.get()) throw new IOException("Отменено");
            try {
                // читаем на байт больше лимита, чтобы распознать превышение
                try (InputStream in = open(url, headers, Duration.ofSeconds(30)).body()) {
                    // Reads one byte past the limit. For limit 100, up to 101 bytes are read, and
                    // getting 101 means the body was too big. Capping at Integer.MAX_VALUE - 8
                    // keeps the int cast and the +1 from overflowing.
                    byte[] data = in.readNBytes((int) Math.min(limit, Integer.MAX_VALUE - 8) + 1);
                    if (data.length > limit) throw new IOException("Ответ слишком большой");
                    return data;
                }
            } catch (IOException e) {
                last = e;
                // A 4xx status is recognised by the "HTTP 4xx · host" message that open() builds;
                // it stops retrying, and the loop's final throw rethrows it.
                if (e.getMessage() != null && e.getMessage().contains("HTTP 4")) break;
                // Sleeps 700 ms after the first failure and 2000 ms after the second. There is no
                // sleep after the last attempt, so BACKOFF_MS needs ATTEMPTS - 1 entries.
                if (attempt < ATTEMPTS - 1) Thread.sleep(BACKOFF_MS[attempt]);
            }
        }
        throw last;
    }

    private static final int ATTEMPTS = 3;
    private static final long[] BACKOFF_MS = {700, 2000};

    /**
     * 32 << 20 is 33,554,432 bytes, i.e. 32 MiB.
     */
    public static final long MAX_JSON = 32L << 20;

    public void file(String url, Map<String, String> headers, Path target, long expectedSize,
                     String algorithm, String expectedHex, LongConsumer progress)
            throws IOException, InterruptedException {
        // The manifest hash is checked with Hashes.valid before any request: 20 bytes for SHA-1
        // and 32 for any other algorithm name.
        if (expectedHex != null && !expectedHex.isEmpty()
                && !Hashes.valid(expectedHex, algorithm.equals("SHA-1") ? 20 : 32))
            throw new IOException("Некорректный хеш в манифесте: " + target.getFileName());
        // An existing file is kept when its size and hash match. An expectedSize of 0 or less
        // skips the size test, and an empty or null hash skips the hash test. progress still gets
        // a call with 0.
        if (Files.isRegularFile(target)
                && (expectedSize <= 0 || Files.size(target) == expectedSize)
                && (expectedHex == null || expectedHex.isEmpty()
                        || Hashes.file(target, algorithm).equals(expectedHex))) {
            progress.accept(0);
            return;
        }
        Files.createDirectories(target.getParent());
        // Data goes to a ".part" sibling, so the target is replaced only after the size and hash
        // checks pass.
        Path part = target.resolveSibling(target.getFileName() + ".part");
        IOException last = null;
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            if (cancelled.get()) throw new IOException("Отменено");
            try (InputStream in = open(url, headers, Duration.ofSeconds(60)).body();
                 OutputStream out = Files.newOutputStream(part,
                         StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                MessageDigest digest = Hashes.digest(algorithm);
                byte[] buffer = new byte[1 << 16];
                long total = 0;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    if (cancelled.get()) throw new IOException("Отменено");
                    total += read;
                    // Stops as soon as the running total passes the declared size, instead of
                    // downloading the whole oversized body.
                    if (expectedSize > 0 && total > expectedSize)
                        throw new IOException("Файл больше заявленного: " + target.getFileName());
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                    progress.accept(read);
                }
                // Also catches a body shorter than declared. For example, 900 bytes against an
                // expected 1000 fails here and is retried.
                if (expectedSize > 0 && total != expectedSize)
                    throw new IOException("Размер не совпал: " + target.getFileName());
                if (expectedHex != null && !expectedHex.isEmpty()
                        && !HexFormat.of().formatHex(digest.digest()).equals(expectedHex))
                    throw new IOException("Хеш не совпал: " + target.getFileName());
                // The stream is closed before the move so the written data reaches the part file
                // before it is renamed.
                out.close();
                try {
                    // Tries an atomic replace first and falls back to a plain replace where the
                    // filesystem refuses atomic moves.
                    Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
                }
                return;
            } catch (IOException e) {
                last = e;
                // The partial file is removed after every failure, including cancel and hash
                // mismatch.
                Files.deleteIfExists(part);
                // отмена, несовпадение хеша и HTTP 4xx не повторяются
                if (cancelled.get() || e.getMessage() != null
                        && (e.getMessage().contains("Хеш не совпал") || e.getMessage().contains("HTTP 4")))
                    throw e;
                if (attempt < ATTEMPTS - 1) Thread.sleep(BACKOFF_MS[attempt]);
            }
        }
        throw last;
    }
}
