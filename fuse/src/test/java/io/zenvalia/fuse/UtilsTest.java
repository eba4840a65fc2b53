/*
 * Exercises Utils against temporary files and the live machine, parsing each JSON string it
 * returns through the json helper. The tests check several things: a line window of a log, file
 * listing with filters, ordering and a cap, and subfolder names. They also check file and folder
 * creation, disk size, system and resource info, and the timezone offset. Finally a restart script
 * must be run with the service name.
 */
package io.zenvalia.fuse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {
    @TempDir
    Path dir;

    /**
     * Fails unless the text parses to a JSON object.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void getLogContentReturnsTheAskedWindow() throws Exception {
        Path log = Files.write(dir.resolve("app.log"), List.of("l1", "l2", "l3", "l4", "l5"));
        String nl = System.lineSeparator();

        JsonObject window = json(Utils.getLogContent(log.toString(), 2L, 4L));
        assertEquals("l2" + nl + "l3" + nl + "l4" + nl, window.get("content").getAsString());
        assertEquals(5, window.get("totalLines").getAsLong());

        JsonObject all = json(Utils.getLogContent(log.toString(), null, null));
        assertEquals(String.join(nl, "l1", "l2", "l3", "l4", "l5") + nl, all.get("content").getAsString());

        // A start line of 7 on a 5-line file is refused with this exact message.
        IOException tooSmall = assertThrows(IOException.class, () -> Utils.getLogContent(log.toString(), 7L, null));
        assertEquals("File too small", tooSmall.getMessage());

        // No descriptor of this process is left open on the log (Linux lists them under /proc/self/fd).
        Path realLog = log.toRealPath();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            assertEquals(0, fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(realLog);
                } catch (IOException e) {
                    // A descriptor can close between listing and reading its link; that case
                    // counts as no match.
                    return false;
                }
            }).count());
        }
    }

    @Test
    void getFilesInfoFiltersSortsAndCaps() throws Exception {
        long now = System.currentTimeMillis();
        String[] names = {"a.log", "b.txt", "c.log", "skip.log"};
        for (int i = 0; i < names.length; i++) {
            // File i holds i+1 bytes and is modified i seconds after the first. So a.log is 1 byte
            // and oldest, and skip.log is 4 bytes and newest.
            Path file = Files.write(dir.resolve(names[i]), new byte[i + 1]);
            Files.setLastModifiedTime(file, FileTime.fromMillis(now - 10_000 + i * 1000));
        }
        // A directory with a .log name; no result expects it.
        Files.createDirectory(dir.resolve("folder.log"));

        // The two exclusion lists drop skip.log and b.txt, leaving a.log and c.log. A cap of 1
        // keeps the newer, c.log. counter 2 and totalSize 4 (1 + 3 bytes) still cover both
        // matches.
        JsonObject capped = json(Utils.getFilesInfo(dir.toString(), 1,
                List.of("skip"), List.of("txt"), Collections.emptyList()));
        JsonArray filesInfo = capped.getAsJsonArray("filesInfo");
        assertEquals(1, filesInfo.size());
        // Names come back as full paths, not bare file names.
        assertEquals(dir.resolve("c.log").toString(), filesInfo.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(2, capped.get("counter").getAsInt());
        assertEquals(4, capped.get("totalSize").getAsLong());

        // Only the prefixes "a." and "b." match. With -1 both come back, newest first, so b.txt
        // comes before a.log.
        JsonObject included = json(Utils.getFilesInfo(dir.toString(), -1,
                Collections.emptyList(), Collections.emptyList(), List.of("a.", "b.")));
        List<String> found = new ArrayList<>();
        included.getAsJsonArray("filesInfo").forEach(f -> found.add(f.getAsJsonObject().get("name").getAsString()));
        assertEquals(List.of(dir.resolve("b.txt").toString(), dir.resolve("a.log").toString()), found);
    }

    @Test
    void getListOfDirectoriesNamesSubfoldersOnly() throws Exception {
        Files.createDirectory(dir.resolve("x"));
        Files.createDirectory(dir.resolve("y"));
        Files.createFile(dir.resolve("file.txt"));

        // Only subfolder names are listed, not file.txt. They are sorted before comparing because
        // listing order is not fixed.
        JsonArray directories = json(Utils.getListOfDirectories(dir.toString())).getAsJsonArray("directories");
        List<String> names = new ArrayList<>();
        directories.forEach(d -> names.add(d.getAsString()));
        Collections.sort(names);
        assertEquals(List.of("x", "y"), names);
    }

    @Test
    void createsFilesAndFoldersAndSizesDisks() throws Exception {
        File testFile = dir.resolve("test.bin").toFile();
        // A size of 2 gives a 2 MiB file: 2 × 1024 × 1024 = 2,097,152 bytes.
        Utils.createTestFile(testFile.getPath(), 2);
        assertEquals(2L * 1024 * 1024, testFile.length());

        Path nested = dir.resolve("a/b/c");
        // Missing parents a and b are created along with c.
        Utils.createDirectories(nested.toString());
        assertTrue(Files.isDirectory(nested));

        assertTrue(Utils.getDiskTotalSize(dir.toString()) > 0);
        // A path that does not exist throws FileNotFoundException instead of returning a size.
        assertThrows(FileNotFoundException.class, () -> Utils.getDiskTotalSize(dir.resolve("missing").toString()));
    }

    @Test
    void describesThisMachine() throws Exception {
        JsonObject info = json(Utils.GetSystemInfo());
        assertEquals(Runtime.getRuntime().availableProcessors(),
                info.getAsJsonObject("cpu").get("logicalProcessorCount").getAsInt());
        assertTrue(info.getAsJsonObject("os").has("family"));
        assertTrue(info.getAsJsonObject("network").has("hostname"));

        JsonObject resources = json(Utils.getSystemResources(Collections.emptyList(), "0", 1000));
        assertTrue(resources.getAsJsonObject("ram").get("totalMemory").getAsLong() > 0);
        JsonObject cpu = resources.getAsJsonObject("cpu");
        // The cpu block may carry either a load figure or tick counts, so either key passes.
        assertTrue(cpu.has("systemCPULoad") || cpu.has("systemCPUTicks"));

        JsonArray disks = json(Utils.getSystemDisks()).getAsJsonArray("disks");
        assertTrue(disks.size() > 0);
        assertTrue(disks.get(0).getAsJsonObject().get("totalDiskSpace").getAsLong() > 0);
    }

    @Test
    void getTimezoneIsTheDefaultZonesOffset() {
        // Pattern "xx" gives hours and minutes with no colon, for example "+0000" in UTC or
        // "+0530".
        assertEquals(ZonedDateTime.now().format(DateTimeFormatter.ofPattern("xx")), Utils.getTimezone());
    }

    @Test
    void restartWindowsServiceOTCSRunsTheScriptWithTheServiceName() throws Exception {
        Path out = dir.resolve("restarted");
        // The script writes its first argument into out. The single quotes keep the path as one
        // word.
        Path script = Files.writeString(dir.resolve("restart.sh"), "#!/bin/sh\necho \"$1\" > '" + out + "'\n");
        script.toFile().setExecutable(true);

        // The loop that follows polls every 50 ms for up to 10 seconds until out is non-empty.
        // That way the test passes whether the script finishes before or after this call returns.
        Utils.restartWindowsServiceOTCS(script.toString(), "OTCS");

        long deadline = System.currentTimeMillis() + 10_000;
        while (!(Files.exists(out) && Files.size(out) > 0) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // trim drops the newline that echo appends.
        assertEquals("OTCS", Files.readString(out).trim());
    }
}
