/*
 * Routes messages to one Log4j logger named "FuseClient" by a level string, and swaps in a logging
 * configuration supplied as properties text at run time. Log and ReloadLogsConfigurations work on
 * the same logger context, so Log calls made after a reload follow the new levels and appenders.
 */
package io.zenvalia.fuse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.properties.PropertiesConfiguration;
import org.apache.logging.log4j.core.config.properties.PropertiesConfigurationBuilder;

public class Logging {
    private static Logger logger = LogManager.getLogger("FuseClient");
    public static Gson gson = new GsonBuilder()
              .create();

    /**
     * The level must match one of the five upper-case names exactly; any other value, such as
     * "warn" or "FATAL", is dropped without logging anything.
     */
    public static void Log( String message, String level){
        switch(level) {
            case "ERROR":
                logger.error(message);
                break;
            case "WARN":
                logger.warn(message);
                break;
            case "INFO":
                logger.info(message);
                break;
            case "DEBUG":
                logger.debug(message);
                break;
            case "TRACE":
                logger.trace(message);
                break;
            default:
                break;
        }        
    }

    public static void ReloadLogsConfigurations (String properties) throws IOException {

        // The context first reloads its own configuration. The text is then read twice, once as
        // the raw configuration source and once into Properties for the builder's root properties.
        // The built configuration is started and pushed to every logger.
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        ctx.reconfigure();
           
        InputStream inputStream = new ByteArrayInputStream(properties.getBytes(StandardCharsets.UTF_8));

        ConfigurationSource source = new ConfigurationSource(inputStream);

        Properties props = new Properties();
        props.load(new StringReader(properties));

        PropertiesConfiguration propertiesConfiguration = new PropertiesConfigurationBuilder()
                .setConfigurationSource(source)
                .setRootProperties(props)
                .setLoggerContext(ctx)
                .build();
        ctx.start(propertiesConfiguration);
        ctx.updateLoggers(propertiesConfiguration);
    }

    public static void main(String[] args) throws IOException {
        
    }
}
