/*
 * Stand-in for the game and its protection loader: the class GameLauncher starts
 * (GameLauncher.BOOTSTRAP_MAIN) from the bootstrap jar that `ReleaseTool build --bootstrap` pins.
 * It loads no payload and runs no game: it prints what it was given, writes the report file and keeps
 * running like a game until the launcher stops it. stubs/start.sh builds it into target/stubs/loader.jar.
 */
package dev.visual.protection.loader;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

public final class FabricPayloadLauncher {
    public static void main(String[] args) throws Exception {
        String game = String.join(" ", Arrays.copyOfRange(args, 4, args.length));
        System.out.println("Загрузчик (заглушка): payload " + args[0]);
        System.out.println("Каталог проверенных сессий: " + args[1]);
        System.out.println("Файл отчёта: " + args[2]);
        System.out.println("Главный класс игры: " + args[3]);
        System.out.println("Аргументы игры: " + game);

        Properties report = new Properties();
        report.setProperty("payload", args[0]);
        report.setProperty("payloadPresent", Boolean.toString(Files.isRegularFile(Path.of(args[0]))));
        report.setProperty("mainClass", args[3]);
        report.setProperty("arguments", game);
        Path file = Path.of(args[2]);
        Files.createDirectories(file.getParent());
        try (Writer out = Files.newBufferedWriter(file)) {
            report.store(out, "stand-in loader report");
        }

        System.out.println("Игра (заглушка) работает, пока её не остановят.");
        Thread.currentThread().join();
    }
}
