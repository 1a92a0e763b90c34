package dev.visual.client.access;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Files of the gate in its directory: the installation's device identity and the persisted
 * pin-token. Failures to read or write never throw: a token that can't be read counts as none.
 */
final class GateStore {

    private final Path device;
    private final Path token;

    GateStore(Path directory) {
        this.device = directory.resolve("device.id");
        this.token = directory.resolve("gate.token");
    }

    /** Random identity made once and kept, so it is the same at every later start. */
    String device() {
        String kept = read(device);
        if (kept != null && kept.matches("[A-Za-z0-9-]{8,64}")) {
            return kept;
        }
        String made = UUID.randomUUID().toString();
        write(device, made);
        return made;
    }

    /** The kept token, or null when there is none or it can't be read. */
    String readToken() {
        return read(token);
    }

    void writeToken(String value) {
        write(token, value);
    }

    void clearToken() {
        try {
            Files.deleteIfExists(token);
        } catch (IOException ignored) {
            // the token then stays until the next clear
        }
    }

    private static String read(Path file) {
        try {
            // A token is at most GateToken.MAX_LENGTH chars; anything much larger is not one.
            if (!Files.isRegularFile(file) || Files.size(file) > 4 * GateToken.MAX_LENGTH) {
                return null;
            }
            String text = Files.readString(file, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? null : text;
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    private static void write(Path file, String value) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, value, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // not kept: the value lasts for this run only
        }
    }
}
