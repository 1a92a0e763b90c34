package dev.visual.protection.loader;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

/** The tests' loader in the bootstrap jar: prints its JVM flags and arguments, writes the report, then
    exits with 3, or for the main class "hold" runs until it is stopped. */
public final class FabricPayloadLauncher {
    public static void main(String[] args) throws Exception {
        System.out.println("jvm " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
        System.out.println("args " + String.join(" ", args));
        Files.writeString(Path.of(args[2]), "payload=" + Files.readString(Path.of(args[0])));
        if (args[3].equals("hold")) Thread.sleep(60_000);
        System.exit(3);
    }
}
