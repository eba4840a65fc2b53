/*
 * Calls each Utils probe and one HTTP GET the way an outside caller would, printing every result.
 * The arguments are a folder, a log file and a URL, in that order. Logging is reloaded first from
 * inline text, so the log call that follows goes to the console.
 */
package io.zenvalia.fuse.example;

import io.zenvalia.fuse.Logging;
import io.zenvalia.fuse.Utils;
import io.zenvalia.fuse.common.config.HttpClientProperties;
import io.zenvalia.fuse.common.config.HttpClientPropertiesKt;

import java.util.Collections;

import org.springframework.boot.ssl.DefaultSslBundleRegistry;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.web.client.RestTemplate;

/**
 * Calls both parts as a caller would: java Example <folder> <log file> <url>
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // The lines are joined with newlines into one configuration text: a console appender with
        // a timestamped pattern, used by the root logger at INFO.
        Logging.ReloadLogsConfigurations(String.join("\n",
                "appender.console.type = Console",
                "appender.console.name = console",
                "appender.console.layout.type = PatternLayout",
                "appender.console.layout.pattern = %d %p %m%n",
                "rootLogger.level = INFO",
                "rootLogger.appenderRef.console.ref = console"));
        Logging.Log("example started", "INFO");

        System.out.println("GetSystemInfo: " + Utils.GetSystemInfo());
        System.out.println("getSystemResources: " + Utils.getSystemResources(Collections.emptyList(), "0", 1000));
        System.out.println("getSystemDisks: " + Utils.getSystemDisks());

        System.out.println("getListOfDirectories: " + Utils.getListOfDirectories(args[0]));
        System.out.println("getFilesInfo: " + Utils.getFilesInfo(args[0], 10,
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList()));

        // Two nulls ask for the whole file; UtilsTest expects every line back in that case.
        System.out.println("getLogContent: " + Utils.getLogContent(args[1], null, null));

        // The Kotlin extension is called from Java as a static method, with the builder as its
        // first argument. It uses an empty bundle registry and default properties.
        RestTemplate restTemplate = HttpClientPropertiesKt.build(
                new RestTemplateBuilder(), new DefaultSslBundleRegistry(), new HttpClientProperties());
        System.out.println("GET " + args[2] + ": " + restTemplate.getForObject(args[2], String.class));
    }
}
