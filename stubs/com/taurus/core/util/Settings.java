// Stand-in for the Taurus framework's configuration: reads taurus.properties from the classpath;
// a system property of the same name takes precedence.
package com.taurus.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Settings {

    private static final Properties properties = new Properties();

    static {
        try (InputStream in = Settings.class.getResourceAsStream("/taurus.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String get(String key) {
        return System.getProperty(key, properties.getProperty(key));
    }

    public static int getInt(String key) {
        return Integer.parseInt(get(key).trim());
    }
}
