package dev.visual.client.access;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Проверка подписанного гейт-токена.
 *
 * <p>Формат: {@code base64url(JSON) "." base64url(Ed25519-подпись над ASCII-байтами base64url-JSON)}.
 *
 * <p>Порядок проверки: размер → формат → подпись → поля → устройство → время выдачи →
 * допустимость сроков → истечение. Просроченный, но честно подписанный токен
 * {@link #signedBy} считает годным.
 */
public final class GateToken {

    public enum Reason { FORMAT, SIGNATURE, DEVICE, EXPIRED, FUTURE, CLAIMS }

    /** Провал проверки; {@link #getMessage()} — краткое описание, {@link #reason} — код причины */
    public static final class Invalid extends Exception {
        public final Reason reason;
        Invalid(Reason reason, String detail) {
            super(detail);
            this.reason = reason;
        }
    }

    /** Содержимое токена */
    public record Claims(long issuedAt, long origin, long expires, String device) {}

    /** Максимальный заявленный срок токена: неделя */
    static final long MAX_LIFETIME_MS = 7L * 86_400_000L;
    /** Запас на расхождение часов между сервером и клиентом */
    static final long SKEW_MS = 5 * 60_000L;
    /** Потолок длины токена до base64-декода */
    static final int MAX_LENGTH = 1024;

    private GateToken() {}

    /**
     * Проверяет токен целиком и отдаёт содержимое.
     *
     * @param token токен
     * @param publicKey публичный ключ Ed25519
     * @param hardwareId идентификатор устройства, который должен совпасть с полем dev
     * @param nowMs текущее время в миллисекундах
     */
    public static Claims verify(String token, PublicKey publicKey, String hardwareId, long nowMs) throws Invalid {
        // Length is capped before any decoding or signature work.
        if (token == null || token.length() > MAX_LENGTH)
            throw new Invalid(Reason.FORMAT, "размер токена");
        int dot = token.indexOf('.');
        // The token must have exactly one dot with text on both sides. ".x", "x." and "a.b.c" are
        // all rejected.
        if (dot <= 0 || dot != token.lastIndexOf('.') || dot == token.length() - 1)
            throw new Invalid(Reason.FORMAT, "формат токена");
        byte[] signed;
        byte[] signature;
        try {
            Base64.Decoder url = Base64.getUrlDecoder();
            // The signature covers the ASCII text of the base64url body, not the decoded JSON
            // bytes.
            signed = token.substring(0, dot).getBytes(StandardCharsets.US_ASCII);
            signature = url.decode(token.substring(dot + 1));
            // тело тоже должно быть корректным base64url ещё до проверки подписи
            url.decode(token.substring(0, dot));
        } catch (IllegalArgumentException malformed) {
            throw new Invalid(Reason.FORMAT, "кодировка токена");
        }
        try {
            Signature ed = Signature.getInstance("Ed25519");
            ed.initVerify(publicKey);
            ed.update(signed);
            if (!ed.verify(signature))
                throw new Invalid(Reason.SIGNATURE, "подпись токена");
        } catch (Invalid known) {
            throw known;
        } catch (Exception broken) {
            throw new Invalid(Reason.SIGNATURE, "подпись токена");
        }
        JsonObject claims;
        try {
            // JSON is parsed only after the signature check passes, so only signed content reaches
            // the parser.
            claims = JsonParser.parseString(new String(
                    Base64.getUrlDecoder().decode(signed), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            throw new Invalid(Reason.FORMAT, "содержимое токена");
        }
        long issuedAt;
        long origin;
        long expires;
        String device;
        try {
            // A missing field gives null from get(). The resulting NullPointerException is
            // reported as CLAIMS.
            if (claims.get("v").getAsInt() != 1)
                throw new Invalid(Reason.CLAIMS, "версия токена");
            issuedAt = claims.get("iat").getAsLong();
            origin = claims.get("org").getAsLong();
            expires = claims.get("exp").getAsLong();
            device = claims.get("dev").getAsString();
        } catch (RuntimeException broken) {
            throw new Invalid(Reason.CLAIMS, "поля токена");
        }
        // The device is checked before any time checks, so a token for another device is DEVICE
        // even when expired, and signedBy rejects it.
        if (!device.equals(hardwareId))
            throw new Invalid(Reason.DEVICE, "токен выдан для другого устройства");
        // For example, with nowMs = 1_000_000, issuedAt up to 1_300_000 is still accepted.
        if (issuedAt > nowMs + SKEW_MS)
            throw new Invalid(Reason.FUTURE, "время выдачи в будущем");
        // Lifetime must be between 1 ms and 604_800_000 ms, and origin must not be after issuedAt.
        if (expires <= issuedAt || expires - issuedAt > MAX_LIFETIME_MS || origin > issuedAt)
            throw new Invalid(Reason.CLAIMS, "сроки токена");
        // A token whose expires equals nowMs is already expired.
        if (expires <= nowMs)
            throw new Invalid(Reason.EXPIRED, "срок токена истёк");
        return new Claims(issuedAt, origin, expires, device);
    }

    /**
     * Токен честно подписан для этого устройства: годный или только просроченный.
     */
    static boolean signedBy(String token, PublicKey publicKey, String hardwareId, long nowMs) {
        try {
            verify(token, publicKey, hardwareId, nowMs);
            return true;
        } catch (Invalid invalid) {
            // The expiry check runs last, so EXPIRED means every other check has passed.
            return invalid.reason == Reason.EXPIRED;
        }
    }
}
