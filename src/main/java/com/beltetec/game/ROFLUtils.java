/*
 * Logging helpers; errors go to the Android log under one tag.
 */
package com.beltetec.game;

import android.util.Log;

public class ROFLUtils {

    public static void errorLog(String msg) {
        Log.e("*ERROR*The Stars", ": " + msg);
    }

    public static void debugLog(String msg) {
    }
}
