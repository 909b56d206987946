/*
 * Plain stand-in for the game's SuperSDK host, which a real game provides: getValue answers
 * from stubs/supersdk.properties ("<target>.<key>=value"), read from the working directory.
 */
package com.supersdk.openapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

public class SuperSDK {
    public static String invokeString(String target, String funcName, Map<String, Object> params) {
        if (!"getValue".equals(funcName)) {
            return null;
        }
        Properties values = new Properties();
        try (InputStream in = new FileInputStream("stubs/supersdk.properties")) {
            values.load(in);
        } catch (IOException e) {
            return null;
        }
        return values.getProperty(target + "." + params.get("key"));
    }
}
