package com.rendavio.utils;

import android.util.Log;

/**
 * Writes the library's log lines under one tag. The pieces of a call are joined with spaces into
 * one line.
 */
public class Logs {
    static final String TAG = "RendavioBilling";

    public static void I(String... pieces) {
        // With no pieces the line is empty; a null piece is written as "null".
        Log.i(TAG, String.join(" ", pieces));
    }

    public static void E(String... pieces) {
        Log.e(TAG, String.join(" ", pieces));
    }
}
