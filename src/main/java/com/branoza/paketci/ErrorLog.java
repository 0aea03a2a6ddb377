/*
 * Writes a failure to the Android log under the ErrorLog tag, as Class.method exception: message.
 */
package com.branoza.paketci;

import android.util.Log;

public final class ErrorLog {

    public static void write(String className, String method, String exceptionClass, String message) {
        Log.e("ErrorLog", className + "." + method + " " + exceptionClass + ": " + message);
    }
}
