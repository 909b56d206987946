/*
 * Both helpers swallow every exception, log a warning with the cause and answer null, so callers
 * test for null instead of catching.
 */
package com.elvano.bcore.utils;

import com.elvano.bcore.base.BCoreLog;

import java.util.Map;

/**
 * Reflection helpers: plugins are loaded by class name, module functions are called by name.
 */
public class ClassUtils {
    /**
     * A new instance of className as type, or null when it can't be made.
     */
    public static <T> T getInstance(String className, Class<T> type) {
        try {
            // Needs a no-argument constructor this class can access; a class of the wrong type
            // fails at the cast and also gives null.
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            BCoreLog.w("getInstance " + className + " failed: " + e);
            return null;
        }
    }

    /**
     * Calls target's public funcName(Map) and gives its result, or null when there is none.
     */
    public static Object invoke(Object target, String moduleName, String funcName, Map<String, Object> params) {
        try {
            // getMethod finds public methods only, with the parameter declared exactly as Map; a
            // void method also yields null, and exceptions thrown inside the target arrive wrapped
            // and are logged the same way.
            return target.getClass().getMethod(funcName, Map.class).invoke(target, params);
        } catch (Exception e) {
            BCoreLog.w(moduleName + " callFunction " + funcName + " failed: " + e);
            return null;
        }
    }
}
