/*
 * Stand-in for the project's own server at the launcher's base URL: site login, the subscription gate
 * and the release files, on loopback http. It is not the real server. The subscription is a payment this
 * stand-in cannot take: a poll never answers paid, refresh always refuses, and it holds no key to sign a
 * gate token (the gate public key it writes belongs to a pair whose private key is thrown away at once).
 *
 *   java stubs/SiteServer.java <port> <login> <password> <release dir> [<gate public key file>]
 *
 * The release dir is what `ReleaseTool build --out` wrote: latest.json and the files it names.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {
    private static final String SESSION_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** session → account name */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    /** gate code → wall-clock expiry in ms */
    private static final Map<String, Long> CODES = new ConcurrentHashMap<>();

    private static String login;
    private static String password;
    private static Path releaseDir;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        login = args[1];
        password = args[2];
        releaseDir = Path.of(args[3]);
        if (args.length > 4) {
            byte[] key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded();
            Files.writeString(Path.of(args[4]), Base64.getEncoder().encodeToString(key));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (RuntimeException broken) {
                send(exchange, 400, "{\"error\":\"Некорректный запрос\"}");
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Site stand-in: http://127.0.0.1:" + port + " (account " + login + ")");
    }

    private static void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readNBytes(64 * 1024), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String session = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        boolean signedIn = SESSIONS.containsKey(session);
        switch (path) {
            case "/api/launcher/login" -> {
                if (login.equals(field(body, "login")) && password.equals(field(body, "password"))) {
                    String made = random(SESSION_CHARS, 20 + RANDOM.nextInt(81));
                    SESSIONS.put(made, login);
                    send(exchange, 200, "{\"session\":\"" + made + "\",\"name\":\"" + login + "\"}");
                } else {
                    send(exchange, 401, "{\"error\":\"Неверный логин или пароль\"}");
                }
            }
            case "/api/launcher/logout" -> {
                SESSIONS.remove(session);
                send(exchange, 200, "{}");
            }
            case "/api/gate/start" -> {
                if (!signedIn) {
                    send(exchange, 401, "{\"error\":\"Нужен вход\"}");
                    return;
                }
                String code = random(CODE_CHARS, 16);
                CODES.put(code, System.currentTimeMillis() + 600_000L);
                // The link's host lies under the reserved .example top-level domain, so opening it
                // reaches no subscription page and the code can never be paid.
                send(exchange, 200, "{\"code\":\"" + code + "\",\"url\":\"https://gate-link.example/subscribe?code="
                        + code + "\",\"expiresIn\":600,\"poll\":2}");
            }
            case "/api/gate/poll" -> {
                Long expires = CODES.get(field(body, "code"));
                if (!signedIn) send(exchange, 401, "{\"error\":\"Нужен вход\"}");
                else if (expires == null) send(exchange, 404, "{\"error\":\"Код не найден\"}");
                else if (System.currentTimeMillis() > expires) send(exchange, 200, "{\"status\":\"expired\"}");
                else send(exchange, 200, "{\"status\":\"pending\"}");
            }
            case "/api/gate/refresh" -> send(exchange, 401, "{\"error\":\"Подписка не подтверждена\"}");
            case "/api/release/latest" -> file(exchange, releaseDir.resolve("latest.json"), 503);
            default -> {
                String name = path.startsWith("/api/release/file/") ? path.substring(18) : "";
                if (name.matches("[A-Za-z0-9][A-Za-z0-9._+-]*")) file(exchange, releaseDir.resolve(name), 404);
                else send(exchange, 404, "{\"error\":\"Не найдено\"}");
            }
        }
    }

    private static void file(HttpExchange exchange, Path file, int missing) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(exchange, missing, "{\"error\":\"Нет файла " + file.getFileName() + "\"}");
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        Files.copy(file, exchange.getResponseBody());
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
    }

    private static String random(String alphabet, int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return out.toString();
    }

    /** A string field of a flat JSON object, with its escapes undone; null when absent. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder out = new StringBuilder();
        while (escape.find()) {
            String e = escape.group(1);
            String plain = switch (e.charAt(0)) {
                case 'u' -> String.valueOf((char) Integer.parseInt(e.substring(1), 16));
                case 'n' -> "\n";
                case 't' -> "\t";
                case 'r' -> "\r";
                case 'b' -> "\b";
                case 'f' -> "\f";
                default -> e;
            };
            escape.appendReplacement(out, Matcher.quoteReplacement(plain));
        }
        escape.appendTail(out);
        return out.toString();
    }
}
