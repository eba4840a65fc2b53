/*
 * Checks that ReloadLogsConfigurations replaces the logging setup. It points the root logger at a
 * file at INFO and logs one message per level through Logging.Log. It then expects only the INFO,
 * WARN and ERROR lines in the file.
 */
package io.zenvalia.fuse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingTest {
    @TempDir
    Path dir;

    @Test
    void logsAtTheReloadedLevelToTheReloadedAppender() throws Exception {
        Path log = dir.resolve("fuse.log");
        Logging.ReloadLogsConfigurations(String.join("\n",
                "appender.file.type = File",
                "appender.file.name = file",
                "appender.file.fileName = " + log.toString().replace("\\", "/"),
                "appender.file.layout.type = PatternLayout",
                "appender.file.layout.pattern = %p %m%n",
                "rootLogger.level = INFO",
                "rootLogger.appenderRef.file.ref = file"));

        for (String level : List.of("DEBUG", "INFO", "WARN", "ERROR", "FATAL")) {
            // Each message is its level in lower case, so the pattern "%p %m%n" writes lines like
            // "WARN warn".
            Logging.Log(level.toLowerCase(), level);
        }

        // DEBUG falls below INFO and is dropped. No FATAL line is expected either.
        assertEquals(List.of("INFO info", "WARN warn", "ERROR error"), Files.readAllLines(log));
    }
}
