package com.mivarel.dsensor_master.utils;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Debug logger, see {@link #DEBUG_CLASSES} for enabling debug output per class
 */
public class Logger {

    /**
     * Empty list, so d() prints nothing until a class name is added here.
     */
    private final static List<String> DEBUG_CLASSES = Arrays.asList(new String[0]);
    private final static boolean WRITE_TO_FILE = false;

    private Logger() {}

    public synchronized static void d(String className, String text) {
        if (DEBUG_CLASSES.contains(className)) {
            // Matching classes are logged at error level, not debug.
            Log.e(className, text);
        }
    }
}
