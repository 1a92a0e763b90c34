/*
 * Computes lowercase hex digests of byte arrays and of files read as a stream, using a named
 * MessageDigest algorithm, and checks that a string has the exact shape of such a digest. Each
 * hashing method goes through digest, so an unknown algorithm name surfaces as an
 * IllegalArgumentException instead of a checked exception.
 */
package dev.visual.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Хеши файлов и данных в виде строчного hex, как их сравнивает {@link Fetch}. */
public final class Hashes {
    private Hashes() {}

    /** Ровно {@code bytes * 2} строчных hex-цифр; null не годится. */
    public static boolean valid(String hex, int bytes) {
        // For a SHA-256 check the caller passes 32, so the string must be exactly 64 chars;
        // uppercase letters fail because only '0'-'9' and 'a'-'f' pass.
        return hex != null && hex.length() == bytes * 2
                && hex.chars().allMatch(c -> (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'));
    }

    public static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Неизвестный алгоритм хеша: " + algorithm, e);
        }
    }

    public static String bytes(byte[] data, String algorithm) {
        return HexFormat.of().formatHex(digest(algorithm).digest(data));
    }

    /** Хеш файла, прочитанного потоком. */
    public static String file(Path path, String algorithm) throws IOException {
        MessageDigest digest = digest(algorithm);
        try (InputStream in = Files.newInputStream(path)) {
            // Reading in 64 KiB chunks (1 << 16 = 65536) keeps memory flat however large the file
            // is; read returns -1 at the end of the stream, which ends the loop.
            byte[] buffer = new byte[1 << 16];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    public static String sha256(Path path) throws IOException {
        return file(path, "SHA-256");
    }
}
