/*
 * Reads launcher settings from a bundled properties file and turns them into a parsed base URL, a
 * gate configuration and an Ed25519 release key. Values that fail to parse become null instead of
 * throwing, and ready() reports whether all three are usable.
 */
package dev.visual.launcher;

import dev.visual.client.access.GateConfig;

import java.io.InputStream;
import java.net.URI;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

/**
 * Настройки лаунчера из встроенного launcher.properties.
 *
 * @param baseUrl    адрес лаунчер-сервера, разобранный один раз
 * @param gate       параметры защиты
 * @param releaseKey открытый Ed25519-ключ; без него конфигурация не готова
 */
public record LauncherConfig(URI baseUrl, GateConfig gate, PublicKey releaseKey)
{
    public static LauncherConfig load(boolean development)
    {
        Properties props = new Properties();
        try (InputStream in = LauncherConfig.class.getResourceAsStream("/launcher.properties"))
        {
            // A missing resource or read error leaves props empty, so every value falls back to
            // its default.
            if (in != null) props.load(in);
        }
        catch (Exception ignored)
        {
        }

        String url = props.getProperty("baseUrl", "").trim();
        String gateKey = props.getProperty("gateKey", "").trim();
        String releaseKey = props.getProperty("releaseKey", "").trim();
        String hosts = props.getProperty("linkHosts", "gate-link.example");
        // Переопределение через системные свойства работает только в режиме разработки.
        if (development)
        {
            url = System.getProperty("elais.url", url);
            gateKey = System.getProperty("elais.gateKey", gateKey);
            releaseKey = System.getProperty("elais.releaseKey", releaseKey);
        }
        return of(url, gateKey, releaseKey, hosts, development);
    }

    /** Разбирает и проверяет настройки без побочных эффектов. */
    public static LauncherConfig of(String url, String gateKey, String releaseKey, String hosts, boolean allowPlainHttp)
    {
        URI base = null;
        PublicKey release = null;
        try
        {
            URI parsed = URI.create(url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
            boolean https = "https".equalsIgnoreCase(parsed.getScheme());
            boolean plainHttp = allowPlainHttp && "http".equalsIgnoreCase(parsed.getScheme());
            // Accepted only for https, or http when allowPlainHttp is true, with a host and no
            // user info; otherwise base stays null. A malformed URL throws from URI.create and
            // also leaves it null.
            if ((https || plainHttp) && parsed.getHost() != null && parsed.getUserInfo() == null)
            {
                base = parsed;
            }
        }
        catch (RuntimeException ignored)
        {
        }
        try
        {
            // Expects Base64 of an X.509-encoded key; bad Base64 or key bytes leave release null,
            // which makes ready() false.
            release = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(releaseKey)));
        }
        catch (Exception ignored)
        {
        }
        // The gate receives the raw url string, not the trimmed or rejected one.
        return new LauncherConfig(base, GateConfig.of(url, gateKey, hosts, false, allowPlainHttp), release);
    }

    public boolean ready()
    {
        return baseUrl != null && releaseKey != null && gate.usable();
    }

    public List<String> extraHosts()
    {
        // Lowercased host of the accepted base URL; empty when the URL was rejected.
        return baseUrl == null ? List.of() : List.of(baseUrl.getHost().toLowerCase());
    }
}
