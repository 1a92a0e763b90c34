package dev.visual.client.access;

import java.net.URI;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Конфигурация гейта: адрес сервера, публичный ключ и хосты для внешних ссылок.
 * Пустые адрес и ключ выключают гейт целиком.
 *
 * @param baseUrl адрес сервера гейта; null, когда гейт не задан
 * @param publicKey публичный ключ Ed25519 для проверки подписей; null, когда гейт не задан
 * @param linkHosts хосты, на которые разрешено открывать внешние ссылки
 * @param developmentBypass обход гейта для разработки
 */
public record GateConfig(URI baseUrl, PublicKey publicKey, List<String> linkHosts, boolean developmentBypass) {
    /** Гейт включён, когда заданы адрес сервера и ключ. */
    public boolean enabled() {
        // The gate counts as enabled even when it holds the stubs from of(), so a config that
        // failed to parse still reads as enabled, and usable() returns false.
        return baseUrl != null && publicKey != null;
    }

    /** Ложно, если адрес или ключ не разобрались и заменены заглушками. */
    public boolean usable() {
        // This is a reference comparison. It matches only the stub instances, never a URI or key
        // that merely has equal content.
        return baseUrl != BROKEN && publicKey != BROKEN_KEY;
    }

    /**
     * Собирает конфигурацию из строковых значений. Пустые адрес и ключ выключают гейт;
     * значения, которые не разобрались, заменяются заглушками {@link #BROKEN} и {@link #BROKEN_KEY}.
     * Адрес принимается только https без учётных данных, http — лишь при {@code allowHttp}.
     */
    public static GateConfig of(String baseUrl, String publicKey, String linkHosts, boolean developmentBypass,
            boolean allowHttp) {
        // The gate is disabled only when both values are empty. If just one is empty, that value
        // fails to parse below and becomes a stub.
        if (baseUrl.isEmpty() && publicKey.isEmpty()) {
            return new GateConfig(null, null, hostList(linkHosts), developmentBypass);
        }
        URI base = null;
        PublicKey key = null;
        try {
            URI u = URI.create(baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl);
            boolean https = "https".equalsIgnoreCase(u.getScheme());
            boolean loopHttp = "http".equalsIgnoreCase(u.getScheme()) && allowHttp;
            // A URI with no host or with user info is dropped and replaced by BROKEN.
            if ((https || loopHttp) && u.getHost() != null && u.getUserInfo() == null)
                base = u;
        } catch (RuntimeException ignored) {
            // битый адрес — заглушка ниже
        }
        try {
            key = KeyFactory.getInstance("Ed25519").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        } catch (Exception ignored) {
            // битый ключ — заглушка ниже
        }
        // Failed values become stubs rather than null, so a misconfigured gate stays enabled but
        // unusable instead of switching off.
        return new GateConfig(base == null ? BROKEN : base, key == null ? BROKEN_KEY : key,
                hostList(linkHosts), developmentBypass);
    }

    /** Заглушки вместо отброшенных значений: сравнение по ссылке распознаёт их в usable() */
    static final URI BROKEN = URI.create("https://invalid.invalid");

    /**
     * The stub has an empty encoding. It is recognised only by identity in usable().
     */
    static final PublicKey BROKEN_KEY = new PublicKey() {
        @Override public String getAlgorithm() { return "none"; }
        @Override public String getFormat() { return "none"; }
        @Override public byte[] getEncoded() { return new byte[0]; }
    };

    /**
     * For example, " A.com, ,b.org" becomes ["a.com", "b.org"], and an empty string gives an empty
     * list.
     */
    private static List<String> hostList(String linkHosts) {
        return Arrays.stream(linkHosts.split(","))
                .map(s -> s.trim().toLowerCase(Locale.ROOT))
                .filter(s -> !s.isEmpty())
                .toList();
    }

    /** Ссылка разрешена к открытию: https, без учётных данных и с одним из разрешённых хостов или их поддоменов */
    public boolean linkAllowed(String link) {
        try {
            URI uri = URI.create(link);
            String host = uri.getHost();
            if (host == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null)
                return false;
            host = host.toLowerCase(Locale.ROOT);
            // The "." prefix means "evil-a.com" does not match "a.com", while "x.a.com" does.
            for (String allowed : linkHosts)
                if (host.equals(allowed) || host.endsWith("." + allowed))
                    return true;
            return false;
        } catch (RuntimeException invalid) {
            return false;
        }
    }
}
