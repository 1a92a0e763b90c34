/*
 * Downloads and lays out everything a release needs under root: a Java runtime archive unpacked
 * into runtime/, libraries, a logging config, the release's bootstrap and payload files, and
 * assets. install() runs these stages in a fixed order, each file going through fetch.file with
 * its expected size and hash, while byte counts flow to Progress through shared AtomicLong
 * counters. Libraries and assets download concurrently through parallel(), which stops every task
 * on the first failure. The path getters compute locations without touching disk and are also used
 * by GameLauncher to build the launch command. verify() rehashes libraries and release files with
 * SHA-256 and deletes any that do not match.
 */
package dev.visual.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Раскладывает файлы игры: Java, библиотеки, файлы релиза и ассеты.
 * Каждый файл скачивается с проверкой размера и хеша из описания релиза.
 */
public final class Installer
{
    /** Хранилище объектов ассетов Mojang. */
    public static final String ASSET_HOST = "https://resources.download.minecraft.net/";

    public interface Progress
    {
        /**
         * done and total are bytes; total 0 marks a phase without a size, such as unpacking.
         * During parallel stages it is called from several download threads at once, so
         * implementations must tolerate concurrent calls.
         */
        void update(String stage, long done, long total);
    }

    private final Fetch fetch;
    private final Path root;
    private final Release release;
    private final Map<String, String> authHeaders;
    private final Progress progress;
    /**
     * Joined directly with "xx/hash", so it must end with '/'.
     */
    private final String assetBase;

    public Installer(Fetch fetch, Path root, Release release, Map<String, String> authHeaders, Progress progress)
    {
        this(fetch, root, release, authHeaders, progress, ASSET_HOST);
    }

    /** Позволяет подменить хранилище ассетов; основной путь пользуется константой. */
    Installer(Fetch fetch, Path root, Release release, Map<String, String> authHeaders, Progress progress, String assetBase)
    {
        this.fetch = fetch;
        this.root = root;
        this.release = release;
        this.authHeaders = authHeaders;
        this.progress = progress;
        this.assetBase = assetBase;
    }

    public Path releaseDir()
    {
        // One directory per release version, so files of different releases do not overwrite each
        // other.
        return root.resolve("release").resolve(release.version());
    }

    public Path bootstrap()
    {
        return releaseDir().resolve(release.bootstrap().name());
    }

    public Path payload()
    {
        return releaseDir().resolve(release.payload().name());
    }

    public Path library(Release.Lib lib)
    {
        return root.resolve("libraries").resolve(lib.path());
    }

    public Path assetsDir()
    {
        return root.resolve("assets");
    }

    public Path loggingFile()
    {
        // Null when the release has no logging config; GameLauncher then expands ${path} to empty.
        return release.logging() == null ? null : root.resolve("logging").resolve(release.logging().name());
    }

    public Path runtimeDir()
    {
        return root.resolve("runtime").resolve(stem(release.runtime().name()));
    }

    public Path javaExecutable()
    {
        // Picks java.exe when os.name contains "win" in any case, e.g. "Windows 11", otherwise
        // java.
        return runtimeDir().resolve("bin").resolve(System.getProperty("os.name").toLowerCase().contains("win") ? "java.exe" : "java");
    }

    private static String stem(String zip)
    {
        // "runtime.zip" becomes "runtime"; names without the .zip suffix are unchanged.
        return zip.endsWith(".zip") ? zip.substring(0, zip.length() - 4) : zip;
    }

    /** Докачивает всё недостающее. */
    public void install() throws IOException, InterruptedException
    {
        // Stages run one after another; an exception in any stage skips the remaining ones.
        runtime();
        libraries();
        ourFiles();
        assets();
    }

    private void runtime() throws IOException, InterruptedException
    {
        Release.Entry entry = release.runtime();
        Path marker = runtimeDir().resolve(".verified");
        Path dir = runtimeDir();
        // Skips the download only when java exists and the marker holds the expected archive
        // SHA-256, so a release with a new runtime hash forces a reinstall.
        if (Files.isRegularFile(javaExecutable()) && Files.isRegularFile(marker)
                && Files.readString(marker).trim().equals(entry.sha256()))
        {
            return;
        }
        Path zip = root.resolve("runtime").resolve(entry.name());
        AtomicLong done = new AtomicLong();
        progress.update("Java " + release.java(), 0, entry.size());
        fetch.file(entry.url(), Map.of(), zip, entry.size(), "SHA-256", entry.sha256(),
                n -> progress.update("Java " + release.java(), done.addAndGet(n), entry.size()));
        progress.update("Распаковка Java", 0, 0);
        // Распаковываем во временный каталог и переносим на место только
        // целиком распакованный архив.
        deleteTree(dir);
        // The nanoTime suffix gives each attempt its own staging directory.
        Path staging = root.resolve("runtime").resolve(".unpack-" + System.nanoTime());
        try
        {
            // Limits the unpacked size to 1,200,000,000 bytes and 40,000 entries.
            unzip(zip, staging, 1_200_000_000L, 40_000);
            Path top = singleChild(staging);
            // The marker is written only after the move, so its presence implies a complete
            // runtime in place.
            Files.move(top, dir, StandardCopyOption.REPLACE_EXISTING);
            Files.writeString(marker, entry.sha256());
        }
        finally
        {
            // Runs on success and failure alike; after a successful move the staging directory is
            // just an empty shell.
            deleteTree(staging);
        }
        // The archive is removed only after a successful unpack.
        Files.deleteIfExists(zip);
    }

    private void libraries() throws IOException, InterruptedException
    {
        List<Release.Lib> libs = release.libraries();
        long total = libs.stream().mapToLong(Release.Lib::size).sum();
        AtomicLong done = new AtomicLong();
        // One task per library on six threads, all adding to the same done counter.
        parallel(libs.stream().map(lib -> (Task) () -> fetch.file(lib.url(), Map.of(),
                library(lib), lib.size(), "SHA-256", lib.sha256(),
                n -> progress.update("Библиотеки", done.addAndGet(n), total))).toList(), 6);
        Release.Logging log = release.logging();
        if (log != null)
        {
            // The logging config is verified with SHA-1 and reports no progress.
            fetch.file(log.url(), Map.of(), loggingFile(), log.size(), "SHA-1", log.sha1(), n -> { });
        }
    }

    private void ourFiles() throws IOException, InterruptedException
    {
        // Both files share one total so the bar covers the pair.
        long total = release.bootstrap().size() + release.payload().size();
        AtomicLong done = new AtomicLong();
        for (Release.Entry e : List.of(release.bootstrap(), release.payload()))
        {
            // The only downloads that send authHeaders; all others pass an empty map.
            fetch.file(e.url(), authHeaders, releaseDir().resolve(e.name()),
                    e.size(), "SHA-256", e.sha256(), n -> progress.update("Elais Visual", done.addAndGet(n), total));
        }
    }

    private void assets() throws IOException, InterruptedException
    {
        Release.Assets a = release.assets();
        Path index = assetsDir().resolve("indexes").resolve(a.id() + ".json");
        // The index is downloaded and hash-checked before it is parsed below.
        fetch.file(a.indexUrl(), Map.of(), index, a.indexSize(), "SHA-1", a.indexSha1(), n -> { });

        JsonObject objects = JsonParser.parseString(Files.readString(index, StandardCharsets.UTF_8)).getAsJsonObject()
                .getAsJsonObject("objects");
        // Один и тот же хеш встречается под разными именами; каждый объект
        // качаем один раз.
        Map<String, Long> wanted = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : objects.entrySet())
        {
            JsonObject o = e.getValue().getAsJsonObject();
            String hash = o.get("hash").getAsString();
            // The hash becomes part of a file path and URL, so it is checked before use; one bad
            // entry aborts the whole assets stage.
            if (!Hashes.valid(hash, 20))
            {
                throw new IOException("Некорректный хеш ассета");
            }
            // LinkedHashMap keeps index order; for a repeated hash the first size wins and only
            // one download is queued.
            wanted.putIfAbsent(hash, o.get("size").getAsLong());
        }

        long total = wanted.values().stream().mapToLong(Long::longValue).sum();
        AtomicLong done = new AtomicLong();
        List<Task> tasks = new ArrayList<>();
        for (Map.Entry<String, Long> e : wanted.entrySet())
        {
            String hash = e.getKey();
            long size = e.getValue();
            // Objects sit under the first two hash characters: a hash starting "ab" goes to
            // objects/ab/<hash>.
            Path file = assetsDir().resolve("objects").resolve(hash.substring(0, 2)).resolve(hash);
            // Файл с нужным именем и размером считаем целым, чтобы не считать
            // SHA-1 всех ассетов при каждом запуске.
            if (Files.isRegularFile(file) && Files.size(file) == size)
            {
                // Present files count as done up front, so the bar starts at the share already on
                // disk.
                done.addAndGet(size);
                continue;
            }
            tasks.add(() -> fetch.file(assetBase + hash.substring(0, 2) + "/" + hash, Map.of(),
                    file, size, "SHA-1", hash, n -> progress.update("Ресурсы игры", done.addAndGet(n), total)));
        }
        // Reported before the pool starts so the bar is correct even when every asset is already
        // present.
        progress.update("Ресурсы игры", done.get(), total);
        // Eight threads for assets.
        parallel(tasks, 8);
    }

    /** Перепроверяет библиотеки и файлы релиза на диске, испорченные удаляет;
        возвращает их число. */
    public int verify() throws IOException
    {
        int bad = 0;
        for (Release.Lib lib : release.libraries())
        {
            // check() deletes each mismatching file, so only good files remain on disk afterwards.
            bad += check(library(lib), lib.sha256(), lib.size()) ? 0 : 1;
        }
        for (Release.Entry e : List.of(release.bootstrap(), release.payload()))
        {
            bad += check(releaseDir().resolve(e.name()), e.sha256(), e.size()) ? 0 : 1;
        }
        return bad;
    }

    private static boolean check(Path file, String sha256, long size) throws IOException
    {
        // Short-circuits: the file is hashed only when it exists with the expected size.
        boolean ok = Files.isRegularFile(file) && Files.size(file) == size
                && Hashes.sha256(file).equals(sha256);
        if (!ok)
        {
            Files.deleteIfExists(file);
        }
        return ok;
    }

    /**
     * Does nothing for an empty list. Futures are awaited in submission order; the first failure
     * found cancels fetch and every future, then rethrows an IOException or InterruptedException
     * cause as is and wraps any other cause in IOException.
     */
    private void parallel(List<Task> tasks, int threads) throws IOException, InterruptedException
    {
        if (tasks.isEmpty())
        {
            return;
        }
        // Daemon threads so a stuck download cannot keep the JVM alive.
        ExecutorService pool = Executors.newFixedThreadPool(threads, r ->
        {
            Thread t = new Thread(r, "Elais-Download");
            t.setDaemon(true);
            return t;
        });
        try
        {
            List<Future<?>> futures = new ArrayList<>();
            for (Task task : tasks)
            {
                futures.add(pool.submit(() ->
                {
                    task.run();
                    return null;
                }));
            }
            for (Future<?> f : futures)
            {
                try
                {
                    f.get();
                }
                catch (ExecutionException e)
                {
                    fetch.cancel();
                    futures.forEach(x -> x.cancel(true));
                    if (e.getCause() instanceof IOException io) throw io;
                    if (e.getCause() instanceof InterruptedException ie) throw ie;
                    throw new IOException(e.getCause());
                }
            }
        }
        finally
        {
            // shutdownNow also interrupts tasks still running after a failure or an interrupted
            // wait.
            pool.shutdownNow();
        }
    }

    private interface Task
    {
        void run() throws IOException, InterruptedException;
    }

    /** Распаковка с границами: от подсунутого архива не тратим диск и память. */
    static void unzip(Path zip, Path target, long maxBytes, int maxEntries) throws IOException
    {
        Files.createDirectories(target);
        Path base = target.toAbsolutePath().normalize();
        long total = 0;
        int count = 0;
        try (InputStream raw = Files.newInputStream(zip); ZipInputStream in = new ZipInputStream(raw))
        {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null)
            {
                // Counted before each entry, directories included.
                if (++count > maxEntries)
                {
                    throw new IOException("Слишком много файлов в архиве");
                }
                // Absolute entry names also resolve outside base and fail the check below.
                Path out = base.resolve(entry.getName()).normalize();
                if (!out.startsWith(base))
                {
                    // Запись вида ../../autostart не проникнет за каталог распаковки.
                    throw new IOException("Недопустимый путь в архиве: " + entry.getName());
                }
                if (entry.isDirectory())
                {
                    Files.createDirectories(out);
                    continue;
                }
                // Parents are created here because directory entries may be missing or come after
                // their files.
                Files.createDirectories(out.getParent());
                try (OutputStream os = Files.newOutputStream(out))
                {
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = in.read(buffer)) > 0)
                    {
                        // total counts uncompressed bytes across all entries and is checked before
                        // the chunk is written; a partly written file is left for the caller to
                        // clean up.
                        total += n;
                        if (total > maxBytes)
                        {
                            throw new IOException("Архив слишком велик");
                        }
                        os.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    /** Внутри архива Java должна быть ровно одна папка; её и переносим. */
    private static Path singleChild(Path dir) throws IOException
    {
        try (Stream<Path> stream = Files.list(dir))
        {
            List<Path> children = stream.toList();
            // Fails when the archive holds several top-level items or a single file instead of a
            // folder.
            if (children.size() != 1 || !Files.isDirectory(children.get(0)))
            {
                throw new IOException("Неожиданная структура архива Java");
            }
            return children.get(0);
        }
    }

    static void deleteTree(Path dir) throws IOException
    {
        // A missing path returns silently.
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir))
        {
            // Reverse order places every child before its parent directory, so each directory is
            // empty when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList())
            {
                Files.deleteIfExists(p);
            }
        }
    }
}
